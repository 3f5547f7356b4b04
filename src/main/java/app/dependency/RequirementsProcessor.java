/*
 * Rewrites a pip requirements file into normalized requirement lines, keeping only included
 * packages and a small set of platform-related pip options. process chains its passes from the
 * inside out: comment stripping, backslash continuation joining, trimming, empty-line removal and
 * whitespace collapsing, then parseLines and a newline join. parseLine splits each line into name,
 * environment marker and options. parseRequirement breaks the name into package, operator, version
 * and extras, and the FileScanner decides which packages and extras stay.
 */
package app.dependency;

import de.schlichtherle.truezip.file.TFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes python requirements.txt files.
 */
public class RequirementsProcessor {
    private final Logger log;

    /**
     * Leaves context null. parseRequirement and parseLine do not read it, but process does,
     * through parseLines.
     */
    public RequirementsProcessor() {
        log = LoggerFactory.getLogger(RequirementsProcessor.class);
        context = null;
    }
    
    RequirementsProcessor(FileScanner context) {
    	this.log = context.logger;
    	this.context = context;
    }
    
    private static final Pattern COMMENT_PATTERN = Pattern.compile("(^|\\s)+#.*$");
    /**
     * Only options starting with one of these prefixes survive extractOptions; others, such as
     * --hash or -r, are dropped.
     */
    private static final String[] PIP_OPTIONS = new String[] { "--platform", "--python-version", "--no-binary", "--only-binary", "--implementation", "--abi" };
    /**
     * Order matters: when two operators are found at the same position, the earlier entry wins, so
     * === beats == and >= beats >.
     */
    static final String[] OPERATORS = new String[] { "===", "~=", "==", "!=", "<=", ">=", "<", ">" };
    
    private final FileScanner context;
    
    String process(final TFile file) {
    	log.debug("Processing Python requirements file: {}", file.getAbsolutePath());
        // While the static test flag is set, every call fails here before the file is read, on
        // every instance.
        if (testMode) throw new RuntimeException("PythonRequirementsProcessor.process error on " + file.getPath());
        // Empty lines are removed before parseLines because parseLine reads the first character
        // and would throw on an empty string. Continuations are joined before trimming, so a
        // backslash followed by trailing spaces does not continue the line.
        return joinLines(parseLines(collapseSpaces(removeEmptyLines(trimLines(joinContinuations(stripComments(
            LineReader.readLines(file))))))));
    }
    
    private List<String> parseLines(final List<String> lines) {
    	List<String> result = new ArrayList<>();
        for (String line : lines) {
            RequirementLine l = parseLine(line);
            if (l.name != null) {
                Requirement r = parseRequirement(l.name);
                // A null result means a URL or path reference, and the whole line, including its
                // options, is dropped.
                if (r == null) {
                    continue;
                }
                if (!context.isIncluded(r.name)) {
                    log.debug("Not including python dependency '{}'.", r);
                    continue;
                }
                for (Iterator<String> i = r.extras.iterator(); i.hasNext();) {
                    String extra = i.next();
                    if (!context.isIncluded(extra)) {
                        // excluded extras are just removed, not excluding the whole requirement
                        log.debug("Not including python dependency extra '{}'.", extra);
                        i.remove();
                    }
                }
                // Rebuilds the name with no spaces in the extras list, so requests[security,
                // socks]>=2.0 becomes requests[security,socks]>=2.0.
                l.name = r.toString();
            }
            l.options = extractOptions(l.options);
                // A line with neither a name nor any kept options, such as -r base.txt, is
                // dropped.
                if (!l.isBlank()) {
                result.add(l.toString());
            }
        }
        return result;
    }
    
    public Requirement parseRequirement(String dep) {
        Requirement r = new Requirement();
        // Tries every operator and keeps the one found at the smallest index above zero. For
        // pkg==1.0,!=1.5 the name is pkg, the operator is == and the version is 1.0,!=1.5. An
        // operator at index 0 is never taken.
        int pos, last = Integer.MAX_VALUE;
        for (String oper : OPERATORS) {
            pos = dep.indexOf(oper);
            if (pos > 0 && pos < last) {
                r.name = dep.substring(0, pos).trim();
                r.operator = oper;
                r.version = dep.substring(pos + oper.length()).trim();
                last = pos;
            }
        }
        if (r.name == null) {
            if (dep.contains("@")) {
                // modules can be fetched from various sources, e.g. https, git, or even path
                // there is no point trying to locate and parse them
                log.debug("Ignoring URL python dependency '{}'.", dep);
                return null;
            }
    		r.name = dep;
    	}
        // Extras follow the first bracket after position 0. They are split on commas only when the
        // text ends in ]; otherwise the bracket part is removed from the name and not kept.
        pos = r.name.indexOf("[");
        if (pos > 0) {
            String extras = r.name.substring(pos + 1);
            r.name = r.name.substring(0, pos).trim();
            if (extras.endsWith("]")) {
                for (String extra : extras.substring(0, extras.length() - 1).split(",")) {
                    r.extras.add(extra.trim());
                }
            }
        }
        return r;
    }  
    
    private String extractOptions(String options) {
        StringBuilder out = new StringBuilder();
        for (String opt : splitOptions(options)) {
            for (String pipOpt : PIP_OPTIONS) {
                if (opt.startsWith(pipOpt)) {
                    if (out.length() > 0) out.append(' ');
                    out.append(opt);
                    break;
                }
            }
        }
        // Returns null rather than an empty string, so RequirementLine omits options entirely.
        return out.length() == 0 ? null : out.toString();
    }
    
    private String joinLines(final List<String> lines) {
    	StringBuilder out = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            out.append(lines.get(i));
            if (i < lines.size() - 1) out.append('\n');
        }
        return out.toString();
    }
    
    private List<String> collapseSpaces(final List<String> lines) {
    	List<String> result = new ArrayList<>();
        for (String line : lines) {
            line = line.replace('\t', ' ');
            // Repeats because a single replace pass turns three spaces into two.
            while (line.contains("  ")) {
                line = line.replace("  ", " ");
            }
            result.add(line);
        }
        return result;
    }
    
    private List<String> trimLines(final List<String> lines) {
    	List<String> result = new ArrayList<>();
        for (String line : lines) {
            result.add(line.trim());
        }
        return result;
    }
    
    private List<String> removeEmptyLines(final List<String> lines) {
    	List<String> result = new ArrayList<>();
        for (String line : lines) {
            if (!line.isEmpty()) result.add(line);
        }
        return result;
    }

    private List<String> joinContinuations(final List<String> lines) {
        List<String> result = new ArrayList<>();

        // we use backslash as line continuation, so keep joining until the line does not end with backslash
        // a line ending with a double backslash is not treated as a continuation
        String previous = null;
        for (String line : lines) {
            if (line.endsWith("\\") && ! line.endsWith("\\\\")) {
                line = line.substring(0, line.length() - 1); // cut off the backslash
                if (previous != null) {
                    previous += line;
                } else {
                    previous = line;
                }
            } else {
                if (previous != null) {
                    previous += line;
                    line = previous;
                    previous = null;
                }
                result.add(line);
            }
        }

        // previous has not been written, since the last line ended with backslash
        if (previous != null) {
            result.add(previous);
        }

        return result;
    }

    /**
     * remove comments
     * '#' starts a comment only at the beginning of the line or after whitespace
     */
    private List<String> stripComments(final List<String> lines) {
        List<String> result = new ArrayList<>();
        for (String line : lines) {
            // Only the first match is removed, and it already runs to the end of the line. "pkg  #
            // pin" becomes "pkg", while pkg#frag is kept because its # follows no whitespace.
            result.add(COMMENT_PATTERN.matcher(line).replaceFirst(""));
        }
        return result;
    }

    public RequirementLine parseLine(String line) {
        RequirementLine req = new RequirementLine();

    	// Expects a non-empty line; the caller removes empty lines first.
    	if (line.charAt(0) == '-') {
    	    // everything is interpreted as a command-line argument
            req.options = line;
        } else {
            // Options start at the first space followed by a hyphen. For pkg==1.0;
            // python_version<"3" --hash=x, the options are --hash=x, the marker is
            // python_version<"3" with its leading space kept, and the name is pkg==1.0.
            int pos = line.indexOf(" -");
            if (pos > 0) {
                // if options supplied, they are separated by whitespace
                req.options = line.substring(pos + 1);
                line = line.substring(0, pos);
            }
            pos = line.indexOf(';');
            if (pos > 0) {
                // beginning is dependency, end is marker
                req.marker = line.substring(pos + 1);
                req.name = line.substring(0, pos).trim();
            } else {
                // no environment marker
                req.name = line;
            }
        }

    	return req;
    }

    /**
     * Splits everything after the dependency
     */
    private List<String> splitOptions(String options) {
        if (options == null) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>();
        // iterate from the right, in case multiple options are given
        int pos;
        // Cuts at each space-hyphen, working from the right, so --hash=a --platform linux gives
        // [--hash=a, --platform linux] and each option keeps its value attached.
        while ((pos = options.lastIndexOf(" -")) > 0) {
            result.add(0, options.substring(pos + 1));
            options = options.substring(0, pos);
        }
        result.add(0, options);

        return result;
    }


    /**
     * for testing purposes only
     */
    private static boolean testMode = false;
    public static void setTestMode(boolean testMode) {
    	RequirementsProcessor.testMode = testMode;
    }
    
    public static final class RequirementLine {
        public String name;
    	public String marker;
    	public String options;
    	
    	/**
    	 * A marker alone does not count, and it is only written when a name is present.
    	 */
    	public boolean isBlank() {
    	    return name == null && options == null;
        }

        @Override
		public String toString() {
			StringBuilder b = new StringBuilder();
			if (name != null) {
				b.append(name);
				if (marker != null) {
					b.append(';').append(marker);
				}
			}
			if (options != null) {
				if (b.length() > 0) {
					b.append(' ');
				}
				b.append(options);
			}
			return b.toString();
		}
    }
    
    public static final class Requirement {
        public String name;
    	public String operator;
    	public String version;
        public List<String> extras = new ArrayList<>();

        @Override
    	public String toString() {
    		StringBuilder b = new StringBuilder();
    		if (name != null) {
    			b.append(name);
    			if (!extras.isEmpty()) {
    				b.append('[').append(extras.get(0));
    				for (int j = 1; j < extras.size(); j++) {
    					b.append(',').append(extras.get(j));
        			}
    				b.append(']');
    			}
    			// Operator and version are written only as a pair, so a bare name prints without
    			// either.
    			if (operator != null && version != null) {
    				b.append(operator).append(version);
    			}
    		}
    		return b.toString();
    	}
    }
}
