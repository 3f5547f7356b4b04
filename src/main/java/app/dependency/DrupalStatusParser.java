/*
 * Parses Drupal module lines of the form "description (name),version" and drops modules that the
 * scanner's isIncluded rejects. It returns the rest in the same form, joined by newlines.
 * DrupalDependencies keeps the modules in an insertion-ordered set that filtering changes in
 * place. DrupalDependency parses and prints a single line.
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

public class DrupalStatusParser {
    /**
     * The greedy description reaches the last "(" that still allows a match. For example, "Chaos
     * tools (ctools),7.x-1.9" gives the description "Chaos tools", the name "ctools" and the
     * version "7.x-1.9".
     */
    private static final Pattern PATTERN = Pattern.compile("(?<description>.*)\\((?<name>((\\S+)))\\),(?<version>(\\S+))");
    private final Logger logger;
    private final FileScanner context;

    public DrupalStatusParser(FileScanner context) {
        this.context = context;
        this.logger = context.logger;
    }

    public String parse(TFile file) {
        logger.debug("Processing drupal file: {}", file.getAbsolutePath());
        DrupalDependencies dependencies = DrupalDependencies.parse(LineReader.readLines(file));
        filterDependencies(dependencies);
        return dependencies.toString();
    }

    /**
     * Removal goes through the iterator because the set being traversed is the one returned by the
     * parser.
     */
    private void filterDependencies(DrupalDependencies status) {
        Iterator<DrupalDependency> it = status.dependencies.iterator();
        while (it.hasNext()) {
            DrupalDependency dep = it.next();
            if (!context.isIncluded(dep.getName())) {
                logger.debug("Excluding drupal dependency '{}'.", dep);
                it.remove();
            }
        }
    }

    public static class DrupalDependencies {
        /**
         * Duplicates by name and version collapse to the first one seen, and the set keeps the
         * order of the input lines.
         */
        private final Set<DrupalDependency> dependencies = new LinkedHashSet<>();

        public DrupalDependencies(List<String> lines) {
            parseLines(lines);
        }

        public static DrupalDependencies parse(List<String> lines) {
            return new DrupalDependencies(lines);
        }

        /**
         * Lines are trimmed before matching. Lines without the "(name),version" shape add nothing.
         */
        private void parseLines(List<String> lines) {
            for (ListIterator<String> it = lines.listIterator(); it.hasNext();) {
                DrupalDependency d = DrupalDependency.parse(it.next().trim());
                if (d != null) {
                    dependencies.add(d);
                }
            }
        }

        public Set<DrupalDependency> getDependencies() {
            return dependencies;
        }

        /**
         * Unlike the Debian output, the last line gets no trailing newline.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            for (Iterator<DrupalDependency> it = dependencies.iterator(); it.hasNext();) {
                DrupalDependency depend = it.next();
                builder.append(depend.toString());
                if (it.hasNext()) {
                    builder.append('\n');
                }
            }
            return builder.toString();
        }
    }

    public static class DrupalDependency {
        private final String description;
        private final String name;
        private final String version;

        private DrupalDependency(String description, String name, String version) {
            this.description = description;
            this.name = name;
            this.version = version;
        }

        public String getDescription() {
            return description;
        }

        public String getName() {
            return name;
        }

        public String getVersion() {
            return version;
        }

        public static DrupalDependency parse(String depLine) {
            Matcher m;
            // find accepts a match anywhere in the line, so text after the version's first
            // whitespace is ignored; for example, "x (a),1.0 extra" yields version "1.0".
            if ((m = PATTERN.matcher(depLine)).find()) {
                String description = m.group("description").trim();
                String name = m.group("name").trim();
                String version = m.group("version").trim();
                return new DrupalDependency(description, name, version);
            }
            return null;
        }

        /**
         * The description is left out, so the same module with different descriptions counts as a
         * duplicate.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }

            if (!(obj instanceof DrupalDependency)) {
                return false;
            }

            DrupalDependency other = (DrupalDependency) obj;
            return	Objects.equals(name, other.name) &&
                    Objects.equals(version, other.version);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, version);
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            // An empty description is omitted, giving for example "(ctools),7.x-1.9".
            if (!description.isEmpty()) {
                builder.append(description).append(" ");
            }
            builder.append("(").append(name).append(")").append(",").append(version);
            return builder.toString();
        }
    }
}
