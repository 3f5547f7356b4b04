/*
 * Unit tests for the path filters: IncludeExcludeFilter with comma-separated wildcard patterns,
 * its build form taking package names, RegexFilter, and ProprietaryPackageFilter combining two
 * filters. evaluate returns SELECTED, NOT_INCLUDED or EXCLUDED, and getReason gives the label set
 * for exclusions.
 */
package app.dependency;

import org.junit.Test;

import static app.dependency.PathFilter.Result.EXCLUDED;
import static app.dependency.PathFilter.Result.NOT_INCLUDED;
import static app.dependency.PathFilter.Result.SELECTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class FiltersTest {

    @Test
    public void excludesWinOverIncludesAndNoIncludesSelectAll() {
        // The third argument is the reason; with only two arguments getReason is null.
        IncludeExcludeFilter filter = new IncludeExcludeFilter("src/**, *.txt", "src/gen/**", "why");

        assertEquals(SELECTED, filter.evaluate("src/a/B.java"));
        assertEquals(SELECTED, filter.evaluate("notes.txt"));
        // *.txt matches only at the top level, so doc/notes.txt fails every include and is
        // NOT_INCLUDED rather than EXCLUDED.
        assertEquals(NOT_INCLUDED, filter.evaluate("doc/notes.txt"));
        assertEquals(EXCLUDED, filter.evaluate("src/gen/X.java"));
        assertEquals("why", filter.getReason());
        // An empty include list selects every path.
        assertEquals(SELECTED, new IncludeExcludeFilter("", "").evaluate("any/path"));
        assertNull(new IncludeExcludeFilter("", "").getReason());
    }

    @Test
    public void wildcardsMatchWithinOrAcrossFolders() {
        IncludeExcludeFilter hidden = new IncludeExcludeFilter("", "**/.*");
        assertEquals(EXCLUDED, hidden.evaluate(".git"));
        assertEquals(EXCLUDED, hidden.evaluate("a/b/.git"));
        assertEquals(SELECTED, hidden.evaluate("a/b.git"));
        assertEquals(SELECTED, hidden.evaluate(""));

        // * stays within one folder and ? matches exactly one character; a.b/c1.txt fails because
        // the first folder must be exactly a.
        IncludeExcludeFilter single = new IncludeExcludeFilter("a/*/c?.txt", "");
        assertEquals(SELECTED, single.evaluate("a/b/c1.txt"));
        assertEquals(NOT_INCLUDED, single.evaluate("a/b/x/c1.txt"));
        assertEquals(NOT_INCLUDED, single.evaluate("a/b/c12.txt"));
        assertEquals(NOT_INCLUDED, single.evaluate("a.b/c1.txt"));
        // A lone ** excludes any path.
        assertEquals(EXCLUDED, new IncludeExcludeFilter("", "**").evaluate("x/y"));
    }

    @Test
    public void packageNamesExcludeThePathsInsideThem() {
        // build turns each package name into a folder path excluded wherever it occurs, so org.x.y
        // catches classes/org/x/y/z/Bar.class; matching is by whole folder names, so com/acmecorp
        // passes.
        PathFilter packages = IncludeExcludeFilter.build("com.acme, org.x.y");

        assertEquals(EXCLUDED, packages.evaluate("com/acme/Foo.class"));
        assertEquals(EXCLUDED, packages.evaluate("classes/org/x/y/z/Bar.class"));
        assertEquals(SELECTED, packages.evaluate("com/acmecorp/Foo.class"));
        assertEquals(SELECTED, packages.evaluate("org/x/Bar.class"));
        assertEquals(SELECTED, IncludeExcludeFilter.build("").evaluate("com/acme/Foo.class"));
    }

    @Test
    public void regexesExcludeWhereTheyAreFound() {
        // Each regex is searched anywhere in the path with anchors honoured: the jar pattern
        // ending in $ misses acme-core.jar.txt, and ^secret only matches at the start.
        PathFilter regexes = RegexFilter.build("acme-.*\\.jar$,^secret");

        assertEquals(EXCLUDED, regexes.evaluate("lib/acme-core.jar"));
        assertEquals(EXCLUDED, regexes.evaluate("secret/x"));
        assertEquals(SELECTED, regexes.evaluate("lib/acme-core.jar.txt"));
        assertEquals(SELECTED, RegexFilter.build("").evaluate("anything"));
    }

    @Test
    public void proprietaryFilterExcludesWhatEitherExcludes() {
        // A path is excluded when either inner filter excludes it, and the first argument becomes
        // the reason.
        PathFilter filter = new ProprietaryPackageFilter("proprietaryPackages",
                IncludeExcludeFilter.build("com.acme"), RegexFilter.build("internal"));

        assertEquals(EXCLUDED, filter.evaluate("com/acme/A.class"));
        assertEquals(EXCLUDED, filter.evaluate("lib/internal.jar"));
        assertEquals(SELECTED, filter.evaluate("org/other/A.class"));
        assertEquals("proprietaryPackages", filter.getReason());
    }
}
