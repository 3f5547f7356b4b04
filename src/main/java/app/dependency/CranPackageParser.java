/*
 * Reads a whitespace-separated package table and drops the rows whose package name the scanner's
 * isIncluded rejects. It returns the remaining rows as a tab-separated table with a
 * Package/Version header and quoted values. CranDescriptionParser does all of its parsing in its
 * constructor. The parser filters its entry list in place, so the toString output reflects the
 * filter.
 */
package app.dependency;

import de.schlichtherle.truezip.file.TFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;

public class CranPackageParser {

    private final Logger logger;
    private final FileScanner context;

    public CranPackageParser(FileScanner context) {
        this.logger = context.logger;
        this.context = context;
    }

    /**
     * Reads all lines, parses them into entries, removes the excluded ones and serialises what is
     * left.
     */
    public String parse(TFile file) {
        logger.debug("Processing cran-installed.packages: {}", file.getAbsolutePath());
        List<String> lines = LineReader.readLines(file);
        CranDescriptionParser packages = CranDescriptionParser.parse(lines);
        filterDependencies(packages.getEntries());
        return packages.toString();
    }

    /**
     * Removes through the iterator because entries is the parser's own list; removing directly
     * during the for-each would throw ConcurrentModificationException.
     */
    private void filterDependencies(List<CranPackageEntry> entries) {
        Iterator<CranPackageEntry> it = entries.iterator();
        while (it.hasNext()) {
            String packageName = it.next().name;
            if (!context.isIncluded(packageName)) {
                logger.debug("Not including cran dependency '{}'.", packageName);
                it.remove();
            }
        }
    }

    /**
     * Parses a whitespace-separated table whose header line names the Package and Version columns.
     */
    public static final class CranDescriptionParser {
        private static final String PACKAGE_KEY = "Package";
        private static final String VERSION_KEY = "Version";
        private static final List<String> REQUIRED_FIELDS = Arrays.asList(PACKAGE_KEY, VERSION_KEY);
        /**
         * A line with any token equal to one of these names ends parsing altogether. This applies
         * even if that line is the header.
         */
        private static final List<String> IGNORED_FIELDS = Arrays.asList("Suggests", "Enhances", "License", "License_is_FOSS", "License_restricts_use", "OS_type",
                                                                  "MD5sum", "NeedsCompilation", "Built");

        private List<CranPackageEntry> entries = new ArrayList<>();

        public static CranDescriptionParser parse(List<String> lines) {
            return new CranDescriptionParser(lines);
        }

        private CranDescriptionParser(List<String> lines) {
            parseLines(lines);
        }

        public List<CranPackageEntry> getEntries() {
            return entries;
        }

        @Override
        public String toString() {
            // Output example: the entry ggplot2/3.4.0 becomes the row "ggplot2"<TAB>"3.4.0" below
            // the header Package<TAB>Version.
            StringBuilder sb = new StringBuilder();
            sb.append(PACKAGE_KEY).append("\t").append(VERSION_KEY).append("\n");
            for (CranPackageEntry entry : entries) {
                sb.append(String.format("\"%s\"\t\"%s\"\n", entry.name, entry.version));
            }
            return sb.toString();
        }

        /**
         * Lines before a header that contains both Package and Version are skipped. After the
         * header, each row is read at the header's column positions.
         */
        private void parseLines(List<String> lines) {
            // indexes of relevant fields
            int packageIndex = -1;
            int versionIndex = -1;

            for (String line : lines) {
                // A line with leading whitespace yields an empty first token, which shifts its
                // columns by one compared with a line without it.
                String[] fields = line.split("\\s+");

                if (hasIgnoredField(fields)) {
                    break; // stop reading the file directly
                }

                // The column indexes are set once, from the first line that has both required
                // tokens, and every later line is treated as data.
                if (packageIndex == -1 || versionIndex == -1) {
                    if (hasRequiredFields(fields)) {
                        packageIndex = indexOfField(fields, PACKAGE_KEY);
                        versionIndex = indexOfField(fields, VERSION_KEY);
                    } else {
                        continue;
                    }
                } else {
                    // Rows too short to reach both columns are skipped silently. For example, with
                    // indexes 0 and 1, a one-token row is ignored.
                    if (fields.length > Math.max(packageIndex, versionIndex)) {
                        String packageName = stripQuotes(fields[packageIndex]);
                        String packageVersion = stripQuotes(fields[versionIndex]);

                        // Quotes are stripped before trimming, so a value like "x " becomes "x".
                        addEntry(packageName.trim(), packageVersion.trim());
                    }
                }
            }
        }

        private void addEntry(String name, String version) {
            // Rows whose package or version is empty after quote stripping and trimming add no
            // entry.
            if (isNotEmpty(name) && isNotEmpty(version)) { // don't bother with empty packages or versions
                entries.add(new CranPackageEntry(name, version));
            }
        }

        private boolean isNotEmpty(String str) {
            return !str.isEmpty();
        }

        private String stripQuotes(String s) {
            // Removes at most one leading and one trailing double quote. Quotes inside the value
            // are kept.
            return s.replaceAll("^\"|\"$", "");
        }

        private boolean hasIgnoredField(String[] fields) {
            if ((fields != null) && (fields.length > 0)) {
                // Copying is required because the fixed-size list from Arrays.asList would throw
                // UnsupportedOperationException on removal. removeAll reports whether any token
                // matched.
                return new ArrayList<>(Arrays.asList(fields)).removeAll(IGNORED_FIELDS);
            }
            return false;
        }

        private int indexOfField(String[] fields, String field) {
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].equals(field)) {
                    return i;
                }
            }
            return -1; // not found
        }

        private boolean hasRequiredFields(String[] fields) {
            if ((fields != null) && (fields.length >= 2)) {
                // Matching is case-sensitive and by whole token, so "package" or "Version:" does
                // not count.
                return Arrays.asList(fields).containsAll(REQUIRED_FIELDS);
            }
            return false;
        }

    }

    public static final class CranPackageEntry {
        public String name;
        public String version;

        public CranPackageEntry(String name, String version) {
            this.name = name;
            this.version = version;
        }

        /**
         * Two entries are equal when both name and version match; nulls are compared safely.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if ((o == null) || (getClass() != o.getClass())) return false;
            CranPackageEntry other = (CranPackageEntry) o;
            return	Objects.equals(name, other.name) &&
                    Objects.equals(version, other.version);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, version);
        }

        @Override
        public String toString() {
            return String.format("%s  %s", name, version);
        }
    }

}
