/*
 * Loads every line of a file opened through ArchiveSupport.openStream, decoding it as UTF-8.
 */
package app.dependency;

import de.schlichtherle.truezip.file.TFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LineReader {

    /**
     * Returns an empty list for an empty file and never returns null. An IOException surfaces as
     * an unchecked RuntimeException.
     */
    static List<String> readLines(TFile file) {
        try (InputStream is = ArchiveSupport.openStream(file)) {
            BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            String line;
            List<String> lines = new ArrayList<>();
            while ((line = br.readLine()) != null) {
                lines.add(line);
            }
            return lines;

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
