package app.dependency;

import de.schlichtherle.truezip.file.TFile;

import org.slf4j.Logger;

/**
 * Processes yum-packages.txt files, the output of {@code yum list installed}.
 */
public class YumProcessor {
    private final Logger log;
    private final FileScanner context;

    public YumProcessor(FileScanner context) {
        this.context = context;
        this.log = context.logger;
    }

    /**
     * @return one {@code name.arch version} a line for each installed package that is included.
     */
    public String process(TFile file) {
        log.debug("Processing yum packages file: {}", file.getAbsolutePath());
        StringBuilder packages = new StringBuilder();
        String wrapped = "";
        for (String line : LineReader.readLines(file)) {
            // package lines: name.arch  [epoch:]version-release  @repo; a long name.arch stands alone, the rest follows
            String[] fields = (wrapped + " " + line).trim().split("\\s+");
            int dot = fields[0].lastIndexOf('.');
            // A lone name.arch is carried over and joined with the next line, which holds its
            // version and repo. Any other line clears it.
            wrapped = fields.length == 1 && dot > 0 ? fields[0] : "";
            // Only "name.arch version @repo" lines count. Headers are skipped, and so are names
            // with no dot or only a leading dot.
            if (fields.length != 3 || !fields[2].startsWith("@") || dot <= 0) {
                continue;
            }
            // Inclusion is checked on the name without the arch, e.g. "bash" for "bash.x86_64".
            if (!context.isIncluded(fields[0].substring(0, dot))) {
                log.debug("Not including yum package '{}'.", fields[0]);
                continue;
            }
            if (packages.length() > 0) {
                packages.append('\n');
            }
            packages.append(fields[0]).append(' ').append(fields[1]);
        }
        return packages.toString();
    }
}
