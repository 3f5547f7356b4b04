/*
 * Compiles each comma-separated pattern into a full-match regular expression once, at
 * construction. evaluate checks the excludes before the includes. build turns Java package names
 * into exclude patterns for those package folders at any depth, with an empty include list.
 */
package app.dependency;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Selects '/'-separated paths by comma-separated Ant-style patterns: {@code **} stands for any number of folders,
 * {@code *} and {@code ?} for characters within one name. An exclude wins over an include; with no includes every
 * path that is not excluded is selected.
 */
public class IncludeExcludeFilter implements PathFilter {

    private final List<Pattern> includes;
    private final List<Pattern> excludes;
    private final String reason;

    public IncludeExcludeFilter(String includes, String excludes) {
        this(includes, excludes, null);
    }

    public IncludeExcludeFilter(String includes, String excludes, String reason) {
        this.includes = compile(includes);
        this.excludes = compile(excludes);
        this.reason = reason;
    }

    /**
     * @param packages comma-separated Java package names.
     * @return a filter that excludes the paths inside the packages.
     */
    public static IncludeExcludeFilter build(String packages) {
        StringBuilder excludes = new StringBuilder();
        for (String name : packages.split(",")) {
            if (!name.trim().isEmpty()) {
                excludes.append("**/").append(name.trim().replace('.', '/')).append("/**,");
            }
        }
        // Because includes is empty, every path not inside one of the packages evaluates to
        // SELECTED.
        return new IncludeExcludeFilter("", excludes.toString());
    }

    @Override
    public Result evaluate(String path) {
        if (matchesAny(this.excludes, path)) {
            return Result.EXCLUDED;
        }
        if (this.includes.isEmpty() || matchesAny(this.includes, path)) {
            return Result.SELECTED;
        }
        return Result.NOT_INCLUDED;
    }

    @Override
    public String getReason() {
        return reason;
    }

    private static boolean matchesAny(List<Pattern> patterns, String path) {
        for (Pattern pattern : patterns) {
            // matches() must cover the whole path, unlike find(). So "*.class" does not match
            // "a/B.class".
            if (pattern.matcher(path).matches()) {
                return true;
            }
        }
        return false;
    }

    private static List<Pattern> compile(String patterns) {
        List<Pattern> result = new ArrayList<>();
        // Blank entries are skipped, so an empty string yields no patterns at all.
        for (String pattern : patterns.split(",")) {
            if (!pattern.trim().isEmpty()) {
                result.add(Pattern.compile(toRegex(pattern.trim())));
            }
        }
        return result;
    }

    private static String toRegex(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (pattern.startsWith("**/", i)) {
                regex.append("(?:[^/]*/)*");
                i += 2;
            } else if (pattern.startsWith("/**", i) && i + 3 == pattern.length()) {
                regex.append("(?:/.*)?");
                i += 2;
            } else if (pattern.startsWith("**", i)) {
                regex.append(".*");
                i++;
            } else if (c == '*') {
                regex.append("[^/]*");
            } else if (c == '?') {
                regex.append("[^/]");
            } else {
                // Quoting makes '.', '$' and similar characters literal.
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return regex.toString();
    }
}
