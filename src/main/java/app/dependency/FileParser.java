/*
 * Declares one operation that turns a file into a list of strings.
 */
package app.dependency;

import de.schlichtherle.truezip.file.TFile;

import java.util.List;

interface FileParser {

    List<String> parse(TFile file);
}
