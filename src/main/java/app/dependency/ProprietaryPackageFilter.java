/*
 * Joins two filters. A path is EXCLUDED when either filter reports EXCLUDED, and otherwise
 * SELECTED, so a NOT_INCLUDED from either counts as selected. The regexes filter is consulted only
 * when the packages filter does not exclude.
 */
package app.dependency;

/**
 * Excludes the paths that either its package filter or its regular expression filter excludes.
 */
public class ProprietaryPackageFilter implements PathFilter {

    private final String reason;
    private final PathFilter packages;
    private final PathFilter regexes;

    public ProprietaryPackageFilter(String reason, PathFilter packages, PathFilter regexes) {
        this.reason = reason;
        this.packages = packages;
        this.regexes = regexes;
    }

    @Override
    public Result evaluate(String path) {
        if (packages.evaluate(path) == Result.EXCLUDED || regexes.evaluate(path) == Result.EXCLUDED) {
            return Result.EXCLUDED;
        }
        return Result.SELECTED;
    }

    @Override
    public String getReason() {
        return reason;
    }
}
