/*
 * Reduces a Gemfile.lock to its PATH, GIT and GEM sections, keeps only the spec lines of included
 * gems, and writes the result back in lock-file layout. process runs its passes in a fixed order.
 * parseLines pulls each section's caption and version-pinned spec lines out of the raw text, and
 * GemLockFile.parse turns that list into sections of GemSpec objects. removeExcluded then asks the
 * FileScanner about each gem name, and serialize rebuilds the text. All other sections, and lines
 * such as remote: that come before specs:, are left out.
 */
package app.dependency;

import de.schlichtherle.truezip.file.TFile;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Processes ruby Gemfile.lock files.
 */
public class GemfileLockProcessor {
    /**
     * The groups are a name, a space and an opening parenthesis, an optional "= ", then a version
     * with no spaces that closes the line. "    rack (2.2.3)" and "      rack (= 2.2.3)" match. "
     * rack (~> 2.0)" does not, because the space after ~> breaks the version group.
     */
    private static final Pattern GEM_PATTERN = Pattern.compile("^(.*?)(\\s\\()(=\\s)?(\\S+\\))$");
	private final Logger log;
    private final FileScanner context;

    public GemfileLockProcessor(FileScanner context) {
		this.context = context;
		this.log = context.logger;
	}

    public String process(TFile file) {
    	log.debug("Processing gem file: {}", file.getAbsolutePath());
    	
		List<String> lines = parseLines(LineReader.readLines(file));
		GemLockFile gemfile = GemLockFile.parse(lines);
		removeExcluded(gemfile);
		return serialize(gemfile);
    }

	private List<String> parseLines(final List<String> lines) {
        ArrayList<String> result = new ArrayList<>();
		ListIterator<String> i = lines.listIterator();
		while (i.hasNext()) {
            String line = i.next().trim();
			// Captions are compared after trimming, and each one hands the shared iterator to
			// readSpecs, which consumes that section's lines.
			if (line.equals("PATH") || line.equals("GIT") || line.equals("GEM")) {
                readSpecs(line, i, result);
			}
		}
		return result;
    }

    /**
     * Appends the caption, skips lines up to the trimmed specs: marker, keeps matching spec lines
     * until an exactly empty line, and ends with an empty string. That empty line stops both
     * loops; if there is none, reading runs to the end of the input.
     */
    private void readSpecs(String caption, ListIterator<String> i, List<String> result) {
        result.add(caption);
		boolean end = false;
		// read lines until `specs:` is reached
		while (i.hasNext() && !end) {
			if (i.next().trim().equals("specs:")) {
				// read spec lines until one is empty
				while (i.hasNext() && !end) {
                    String gem = i.next();
					if (gem.equals("")) {
						end = true;
					} else if (matchesSpec(gem)) {
						result.add(gem);
					} else {
						log.debug("Excluding ruby gem dependency {}", gem);
					}
				}
			}
		}
        // The empty entry separates sections in the result. GemSpec.parse returns null for it, so
        // it never becomes a spec.
        result.add("");
    }

    private boolean matchesSpec(final String line) {
    	return GEM_PATTERN.matcher(line).find();
    }

	private void removeExcluded(final GemLockFile gems) {
		for (GemSection section : gems.getSections()) {
			// getSpecs returns the live list, so removing through the iterator edits the parsed
			// file in place.
			for (ListIterator<GemSpec> i = section.getSpecs().listIterator(); i.hasNext();) {
				GemSpec gem = i.next();
				if (!context.isIncluded(gem.getName())) {
					log.debug("Excluding ruby gem dependency {}", gem);
					i.remove();
				}
			}
		}
	}

	public String serialize(final GemLockFile gems) {
		StringBuilder b = new StringBuilder();
		for (GemSection section : gems.getSections()) {
			b.append(section.getName()).append("\n");
			// A section left with no specs is written as its caption followed by a blank line,
			// with no specs: marker.
			if (!section.getSpecs().isEmpty()) {
				b.append("  ").append("specs:").append("\n");
	        	for (GemSpec gem : section.getSpecs()) {
	        		b.append(gem.toString()).append("\n");
	        	}
			}
			b.append("\n");
		}
		return b.toString();
	}
    
    /**
     * The sections of a lock file: each PATH, GIT or GEM caption starts one, holding the specs after it.
     */
    public static final class GemLockFile {
        private final List<GemSection> sections = new ArrayList<>();

        public static GemLockFile parse(List<String> lines) {
            GemLockFile gemfile = new GemLockFile();
            GemSection section = null;
            for (String line : lines) {
                if (line.equals("PATH") || line.equals("GIT") || line.equals("GEM")) {
                    section = new GemSection(line);
                    gemfile.sections.add(section);
                } else if (section != null) {
                    GemSpec spec = GemSpec.parse(line);
                    if (spec != null) {
                        section.specs.add(spec);
                    }
                }
            }
            return gemfile;
        }

        public List<GemSection> getSections() {
            return this.sections;
        }
    }

    public static final class GemSection {
        private final String name;
        private final List<GemSpec> specs = new ArrayList<>();

        private GemSection(String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }

        public List<GemSpec> getSpecs() {
            return this.specs;
        }
    }

    public static final class GemSpec {
    	private final String name;
    	private final String version;
    	private final int indent;
    	
    	private GemSpec(String name, String version, int indent) {
    		this.name = name;
    		this.version = version;
    		this.indent = indent;
    	}

		public static GemSpec parse(String line) {
			if (!GEM_PATTERN.matcher(line).find()) {
				return null;
			}
	        int indent = 0;
	        for (char ch : line.toCharArray()) {
	        	if (Character.isWhitespace(ch)) {
	        		indent++;
	        	} else {
	        		break;
	        	}
	        }
	        // The name is the text before the first parenthesis, and the version is the text up to
	        // the first closing one, with any leading "= " dropped. For example, "      rack (=
	        // 2.2.3)" gives indent 6, name rack and version 2.2.3.
	        String name = line.substring(0, line.indexOf("(")).trim();
	        String version = line.substring(line.indexOf("(") + 1, line.indexOf(")"));
	        if (version.startsWith("= ")) {
	        	version = version.substring(2);
	        }
	        
    		return new GemSpec(name, version, indent);
    	}
    	
    	public String getName() {
			return this.name;
		}
    	
    	public String getVersion() {
            return this.version;
    	}
    	
		@Override
		public boolean equals(Object o) {
		    if (o == this) return true;
		    if (!(o instanceof GemSpec)) {
		        return false;
		    }
			
		    GemSpec other = (GemSpec) o;
		    // Indent is not compared, so the same gem at different depths counts as equal.
		    return Objects.equals(this.name, other.name)
		           && Objects.equals(this.version, other.version);
		}
		
		@Override
		public int hashCode() {
		    return Objects.hash(this.name, this.version);
		}
		
		@Override
		public String toString() {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < this.indent; i++) {
				b.append(" ");
			}
			b.append(getName()).append(" (");
			// The "= " prefix is restored from the indent depth alone. Any indent above 4 gets it,
			// so "      rack (2.2.3)" is written back as "      rack (= 2.2.3)", while a
			// four-space line never gets it.
			if (this.indent > 4) {
				b.append("= ");
			}
			b.append(getVersion()).append(")");
			return b.toString();
		}
    }
}
