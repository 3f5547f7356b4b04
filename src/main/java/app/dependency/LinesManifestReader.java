/*
 * Returns the file's lines exactly as LineReader reads them, treating each line as one manifest
 * entry.
 */
package app.dependency;

import de.schlichtherle.truezip.file.TFile;

import java.util.List;

/**
 * Reads line based manifest files.
 */
public class LinesManifestReader implements FileParser {

    @Override
    public List<String> parse(TFile file) {
        return LineReader.readLines(file);
    }

}
