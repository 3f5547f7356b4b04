/*
 * Turns a Go manifest into newline-separated "module version" text. The injected FileParser
 * supplies raw lines, and parseEntries turns each line into a GoDependency in an insertion-ordered
 * set, which drops repeated pairs. filterExcluded then removes modules that the scanner's
 * isIncluded rejects, and joinEntries concatenates the survivors. The processor borrows the
 * scanner's logger, so its debug output goes wherever that scanner logs.
 */
package app.dependency;

import de.schlichtherle.truezip.file.TFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.slf4j.Logger;

public class GoSumProcessor {
    private final FileScanner scanner;
    private final Logger logger;
    private final FileParser manifestReader;

    public GoSumProcessor(FileScanner visitor, FileParser fileParser) {
        this.scanner = visitor;
        this.logger = visitor.logger;
        this.manifestReader = fileParser;
    }

    /**
     * Reads Go manifest file, filters duplicate and excluded dependencies and creates text result containing
     * the dependency information.
     *
     * @param file the manifest file
     * @return String containing the manifest file as a text result
     */
    public String generateManifest(TFile file) {
        logger.debug("Processing Go manifest file: {}", file.getAbsolutePath());
        // Any parser fits whose lines begin with a module and a version separated by whitespace;
        // GopkgLockReader builds its lines that way.
        List<String> lines = this.manifestReader.parse(file);
        Collection<GoDependency> dependencies = parseEntries(lines);
        filterExcluded(dependencies);
        List<GoDependency> list = new ArrayList<>(dependencies);
        return joinEntries(list);
    }

    private void filterExcluded(Collection<GoDependency> dependencies) {
        Iterator<GoDependency> it = dependencies.iterator();
        while (it.hasNext()) {
            GoDependency dependency = it.next();
            // isIncluded passes only when the scanner's resource-name filter and then its
            // proprietary filter both select the module path.
            if (!scanner.isIncluded(dependency.getModulePath())) {
                logger.debug("Not including go dependency '{}'.", dependency);
                // Removal goes through the iterator so the set can shrink while it is being
                // walked.
                it.remove();
            }
        }
    }

    private String joinEntries(List<GoDependency> dependencies) {
        StringBuilder contents = new StringBuilder();
        for (int i = 0; i < dependencies.size(); i++) {
            contents.append(dependencies.get(i).toString());
            // The separator goes only between entries, so the text has no trailing newline and an
            // empty list yields an empty string.
            if (i < dependencies.size() - 1) {
                contents.append('\n');
            }
        }
        return contents.toString();
    }

    /**
     * Parses manifest entries and returns parsed dependencies. Filters duplicates.
     *
     * @param lines list of entries from manifest file
     * @return collection of dependencies
     */
    private Collection<GoDependency> parseEntries(List<String> lines) {
        // LinkedHashSet keeps first-seen order, and GoDependency equality on path plus version
        // collapses repeats. For example, "m v1.2.0 h1:x" and "m v1.2.0/go.mod h1:y" both become
        // "m v1.2.0" and are kept once.
        Collection<GoDependency> dependencies = new LinkedHashSet<>();
        for (String line : lines) {
            GoDependency dependency = GoDependency.parse(line);
            if (dependency != null) dependencies.add(dependency);
            else logger.debug("Invalid go.sum entry: {}", line);
        }
        return dependencies;
    }

    // Parsed from lines with the syntax: <module> <version> ...
    public static final class GoDependency {
        private String modulePath;
        private String moduleVersion;

        public static GoDependency parse(String goSumLine) {
            // Trimming first stops leading whitespace from producing an empty first token; a line
            // with fewer than two tokens is rejected as null.
            String[] parts = goSumLine.trim().split("\\s+");
            if (parts.length > 1) {
                // remove trailing slashes and the /go.mod suffix
                String modulePath = parts[0].replaceAll("/+$", "");
                // For example, "mod/a// v0.3.0/go.mod h1:z" gives path "mod/a" and version
                // "v0.3.0".
                String version = parts[1].replace("/go.mod", "");
                return new GoDependency(modulePath, version);
            }
            return null;
        }

        private GoDependency(String modulePath, String version) {
            this.modulePath = modulePath;
            this.moduleVersion = version;
        }

        public String getModulePath() {
            return modulePath;
        }

        public void setModulePath(String modulePath) {
            this.modulePath = modulePath;
        }

        public String getModuleVersion() {
            return moduleVersion;
        }

        public void setModuleVersion(String moduleVersion) {
            this.moduleVersion = moduleVersion;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            GoDependency that = (GoDependency) obj;
            return this.modulePath.equals(that.modulePath) &&
                           this.moduleVersion.equals(that.moduleVersion);
        }

        @Override
        public int hashCode() {
            return java.util.Objects.hash(this.modulePath, this.moduleVersion);
        }

        @Override
        public String toString() {
            // The trim covers an empty version: a second token of exactly "/go.mod" leaves version
            // "", and "m " prints as "m".
            return (modulePath + ' ' + moduleVersion).trim();
        }
    }
}
