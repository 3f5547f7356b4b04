/*
 * Turns a text listing of Alpine-style package entries into a filtered list of name-version
 * entries, one per line. scan reads the file's lines and PackageList parses each non-blank line
 * through PackageId.parse into an insertion-ordered set. removeExcluded then drops entries whose
 * name the owning FileScanner does not include, and toString rebuilds the text. The FileScanner
 * passed to the constructor supplies both the logger and the inclusion test.
 */
package app.dependency;

import de.schlichtherle.truezip.file.TFile;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class AlpineScanner {
    /**
     * The name is matched lazily, so it ends at the first hyphen that is followed by a digit. For
     * example, "musl-1.2.3-r0" gives name "musl" and version "1.2.3-r0", while "py3-foo-2.0" gives
     * "py3-foo" and "2.0". A line with no such hyphen does not match.
     */
    private static final Pattern packagePattern = Pattern
        .compile("(?<name>\\S+?)(-)(?<version>[0-9](.*))");

    private final Logger logger;
    private final FileScanner context;

    public AlpineScanner(final FileScanner scanner) {
        context = scanner;
        logger = scanner.logger;
    }

    /**
     * Returns an empty string when no line parses or every package is excluded, because toString
     * appends nothing for an empty set.
     */
    public String scan(final TFile file) {
        logger.debug("Processing alpine file: {}", file.getAbsolutePath());

        final PackageList packageList = PackageList.of(LineReader.readLines(file));
        removeExcluded(packageList);

        return packageList.toString();
    }

    private void removeExcluded(final PackageList packageList) {
        // Removal goes through the set's own iterator; removing from the set directly inside this
        // loop would break the iteration with a ConcurrentModificationException.
        Iterator<PackageId> packageIdIterator = packageList.getPackages().iterator();
        while (packageIdIterator.hasNext()) {
            PackageId packageId = packageIdIterator.next();
            if (!context.isIncluded(packageId.getName())) {
                logger.debug("Excluding Alpine dependency '{}'.", packageId);

                packageIdIterator.remove();
            }
        }
    }

    public static class PackageList {
        private final Set<PackageId> packages;

        public PackageList(final List<String> lines) {
            // A LinkedHashSet keeps the file's order and drops an exact repeat of the same name
            // and version, as compared by PackageId.equals.
            packages = new LinkedHashSet<>();
            parse(lines);
        }

        public static PackageList of(List<String> lines) {
            return new PackageList(lines);
        }

        /**
         * Blank and unparseable lines are both skipped and removed from the caller's list, so that
         * list must support ListIterator.remove; lines that parse stay in it.
         */
        private void parse(final List<String> lines) {
            final ListIterator<String> linesIterator = lines.listIterator();
            while (linesIterator.hasNext()) {
                String line = linesIterator.next();
                line = line.trim();

                // Allow for empty/blank lines to be safe
                if (line.isEmpty()) {
                    linesIterator.remove();
                    continue;
                }

                PackageId pkg = PackageId.parse(line);
                if (pkg != null) {
                    packages.add(pkg);
                } else {
                    linesIterator.remove();
                }
            }
        }

        public Set<PackageId> getPackages() {
            return packages;
        }

        @Override
        public String toString() {
            final StringBuilder buff = new StringBuilder();
            final Iterator<PackageId> packageIdIterator = packages.iterator();
            while (packageIdIterator.hasNext()) {
                PackageId packageId = packageIdIterator.next();
                // Entries are joined with single newlines, with no trailing newline.
                buff.append(packageId.name).append("-").append(packageId.version);
                if (packageIdIterator.hasNext()) {
                    buff.append('\n');
                }
            }
            return buff.toString();
        }
    }

    public static class PackageId {
        private final String name;
        private final String version;
        
        public PackageId(final String name, final String version) {
            this.name = name;
            this.version = version;
        }

        public String getName() {
            return name;
        }

        public String getVersion() {
            return version;
        }

        public static PackageId parse(final String line) {
            final Matcher matcher = packagePattern.matcher(line);
            // find is used rather than matches, so the pattern may match only part of the line;
            // both captured groups are trimmed.
            if (matcher.find()) {
                return new PackageId(matcher.group("name").trim(), matcher.group("version").trim());
            } else {
                return null;
            }
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof PackageId)) {
                return false;
            }
      
            final PackageId thatId = (PackageId) obj;
            return Objects.equals(name, thatId.name) && Objects.equals(version, thatId.version);
          }
      
          @Override
          public int hashCode() {
            return Objects.hash(name, version);
          }

        public String toString() {
            return name + "-" + version;
        }
    }

}
