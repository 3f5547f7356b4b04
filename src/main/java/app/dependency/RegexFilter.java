/*
 * A filter that only excludes. build compiles each non-blank comma-separated expression, and
 * evaluate excludes a path where any of them occurs anywhere in it.
 */
package app.dependency;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Excludes the paths in which one of its regular expressions is found.
 */
public class RegexFilter implements PathFilter {

    private final List<Pattern> patterns;

    private RegexFilter(List<Pattern> patterns) {
        this.patterns = patterns;
    }

    /**
     * @param regexes comma-separated regular expressions.
     * @return the filter.
     */
    public static RegexFilter build(String regexes) {
        List<Pattern> patterns = new ArrayList<>();
        // Splitting on commas means an expression cannot itself contain a comma. "a{1,3}" splits
        // into two parts, and build throws PatternSyntaxException on an invalid part.
        for (String regex : regexes.split(",")) {
            if (!regex.trim().isEmpty()) {
                patterns.add(Pattern.compile(regex.trim()));
            }
        }
        return new RegexFilter(patterns);
    }

    @Override
    public Result evaluate(String path) {
        for (Pattern pattern : patterns) {
            // find() matches anywhere, so the expression "test" excludes "src/test/A.class".
            if (pattern.matcher(path).find()) {
                return Result.EXCLUDED;
            }
        }
        return Result.SELECTED;
    }

    @Override
    public String getReason() {
        // Always null: this filter gives no reason of its own.
        return null;
    }
}
