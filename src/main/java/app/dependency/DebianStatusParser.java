/*
 * Parses a list of Debian package lines, each of the form "name version", and splits a
 * distribution suffix off the version. It drops packages that the scanner's isIncluded rejects and
 * returns the rest, one per line, in the same form. DebianStatus holds the parsed list, which
 * filtering changes in place. DebianDependency parses and prints a single line.
 */
package app.dependency;

import de.schlichtherle.truezip.file.TFile;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

import org.slf4j.Logger;

public class DebianStatusParser {

    private final FileScanner context;
    private final Logger logger;

    public DebianStatusParser(FileScanner context) {
        this.context = context;
        this.logger = context.logger;
    }

    /**
     * Each remaining dependency is printed as name, a tab, and the version with its suffix added
     * back on, and every line ends with a newline.
     */
    public String parse(TFile file) {
        logger.debug("Processing Debian file: {}", file.getAbsolutePath());
        DebianStatus status = DebianStatus.parse(LineReader.readLines(file));
        filterDependencies(status);
        return status.toString();
    }

    /**
     * Removal goes through the list iterator because the status's own list is changed while it is
     * being traversed.
     */
    private void filterDependencies(DebianStatus status) {
        ListIterator<DebianDependency> it = status.getDependencies().listIterator();
        while (it.hasNext()) {
            DebianDependency dep = it.next();
            if (!context.isIncluded(dep.getName())) {
                logger.debug("Excluding Debian dependency '{}'.", dep);
                it.remove();
            }
        }
    }

    public static class DebianStatus {
        private final List<DebianDependency> dependencies = new ArrayList<>();

        private DebianStatus(List<String> lines) {
            parseLines(lines);
        }

        /**
         * A null line list yields null instead of an empty status.
         */
        public static DebianStatus parse(List<String> lines) {
            if (lines == null) {
                return null;
            }
            return new DebianStatus(lines);
        }

        /**
         * Lines are trimmed first, so indentation does not create an extra empty token. Lines that
         * do not parse are skipped.
         */
        private void parseLines(List<String> lines) {
            for (String line : lines) {
                DebianDependency dependency = DebianDependency.parse(line.trim());
                if (dependency != null) {
                    dependencies.add(dependency);
                }
            }
        }

        public List<DebianDependency> getDependencies() {
            return dependencies;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            for (DebianDependency dependency : dependencies) {
                builder.append(dependency.toString()).append("\n");
            }
            return builder.toString();
        }
    }

    public static class DebianDependency {
        private final String name;
        private final String version;
        private final String distroSuffix;

        /**
         * Distros are checked in declaration order, so a version that contains "ubuntu" is treated
         * as Ubuntu before the "deb" check.
         */
        private enum Distro {
            UBUNTU("ubuntu", "ubuntu"), DEBIAN("deb", "debian");

            private final String suffix, distroName;
            Distro(String value, String distro) {
                suffix = value;
                distroName = distro;
            }
        }

        private DebianDependency(String name, String version, String distro) {
            this.name = name;
            this.version = version;
            this.distroSuffix = distro;
        }

        /**
         * Returns null for null or blank input, and for lines that do not have exactly two
         * whitespace-separated tokens; for example, "libc6 2.31 amd64" is skipped.
         */
        public static DebianDependency parse(String dependency) {
            if ((dependency == null) || (dependency.isEmpty())) {
                return null;
            }

            String[] parts = dependency.split("\\s+");
            if (parts.length != 2) {
                return null;
            }

            String name = parts[0].trim();
            if (name.isEmpty()) {
                return null;
            }

            String version = parts[1].trim();
            if (version.isEmpty()) {
                return null;
            }

            // The first distro whose suffix occurs anywhere in the version decides the split. If
            // none occurs, the whole version is kept and the suffix is null.
            for (Distro distro : Distro.values()) {
                if (version.contains(distro.suffix)) {
                    int splitIndex;
                    // Separators are tried in the order "~", "+", "-", and the last occurrence of
                    // the first one found is used. For example, "2.31-0ubuntu9" gives "2.31" and
                    // "-0ubuntu9", while "1.2-3~deb9u1" gives "1.2-3" and "~deb9u1".
                    if (version.contains("~")) {
                        splitIndex = version.lastIndexOf("~");
                    } else if (version.contains("+")) {
                        splitIndex = version.lastIndexOf("+");
                    } else if (version.contains("-")) {
                        splitIndex = version.lastIndexOf("-");
                    } else {
                        // Without any separator the split happens at the suffix itself; for
                        // example, "5ubuntu" gives "5" and "ubuntu".
                        splitIndex = version.lastIndexOf(distro.suffix);
                    }

                    // The suffix keeps its separator, so toString reproduces the original version
                    // string exactly.
                    String distroSuffix = version.substring(splitIndex);
                    version = version.substring(0, splitIndex);
                    return new DebianDependency(name, version, distroSuffix);
                }
            }
            return new DebianDependency(name, version, null);
        }

        public String getName() {
            return name;
        }

        public String getVersion() {
            return version;
        }

        /**
         * Maps the stored suffix back to a distro name. A null suffix, or one that matches no
         * distro, yields "debian".
         */
        public String getDistro() {
            if (distroSuffix != null) {
                for (Distro distro : Distro.values()) {
                    if (distroSuffix.contains(distro.suffix)) {
                        return distro.distroName;
                    }
                }
            }
            return Distro.DEBIAN.distroName;
        }

        /**
         * Equality covers all three fields, so the same name and version with different suffixes
         * are different dependencies.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }

            if (!(obj instanceof DebianDependency)) {
                return false;
            }

            DebianDependency other = (DebianDependency) obj;
            return	Objects.equals(name, other.name) &&
                    Objects.equals(version, other.version) &&
                    Objects.equals(distroSuffix, other.distroSuffix);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, version, distroSuffix);
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append(name).append("\t").append(version);
            if (distroSuffix != null) {
                builder.append(distroSuffix);
            }
            return builder.toString();
        }
    }
}
