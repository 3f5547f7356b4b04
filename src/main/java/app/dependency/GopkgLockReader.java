/*
 * Collects a "name version" line for each "[[projects]]" section of a lock file. readProjectEntry
 * consumes lines from the same iterator until a blank line, so the outer loop resumes after that
 * section. A section lacking either value produces no entry.
 */
package app.dependency;

import de.schlichtherle.truezip.file.TFile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads name and version of each {@code [[projects]]} section of a lock file.
 */
public class GopkgLockReader implements FileParser {

    private static final String PROJECT_SECTION = "[[projects]]";
    private static final String NAME_PREFIX = "name = ";
    private static final String VERSION_PREFIX = "version = ";

    @Override
    public List<String> parse(TFile file) {
        List<String> entries = new ArrayList<>();
        List<String> lines = LineReader.readLines(file);
        Iterator<String> it = lines.listIterator();
        while (it.hasNext()) {
            if (it.next().startsWith(PROJECT_SECTION)) {
                String entry = readProjectEntry(it);
                if (entry != null) {
                    entries.add(entry);
                }
            }
        }
        return entries;
    }

    private String readProjectEntry(Iterator<String> lineIterator) {
        String name = null;
        String version = null;
        boolean done = false;
        while (lineIterator.hasNext() && !done) {
            String line = lineIterator.next().trim();
            if (line.startsWith(NAME_PREFIX)) {
                name = extractValue(line);
            } else if (line.startsWith(VERSION_PREFIX)) {
                version = extractValue(line);
            } else done = line.isEmpty();
        }
        if (name != null && version != null) {
            return name + ' ' + version;
        }
        return null;
    }

    private String extractValue(String line) {
        // For example, `name = "x/y"` splits into "name " and ` "x/y"`, and removing quotes leaves
        // " x/y" with its leading space. That space vanishes later when entries are split on
        // whitespace. A value containing '=' yields more than two parts and so is treated as
        // missing.
        String[] parts = line.split("=");
        if (parts.length == 2) {
            return parts[1].replaceAll("\"","");
        }
        return null;
    }
}
