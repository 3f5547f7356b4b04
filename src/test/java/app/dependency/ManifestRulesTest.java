/*
 * Tests how dependency manifests are detected and read: bom.xml marks the scan as holding
 * third-party content, manifests inside archives give the same content as on disk, bower.json gets
 * no content type by default, and a malformed lock file is reported without stopping the scan. The
 * last tests call the parsers for requirements lines, Gemfile.lock sections and Podfile.lock
 * entries directly.
 */
package app.dependency;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static app.dependency.ScanFixture.find;
import static app.dependency.ScanFixture.scan;
import static app.dependency.ScanFixture.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ManifestRulesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void thirdPartyScanContentIsSignalled() throws Exception {
        File root = temp.newFolder("m");
        write(root, "requirements.txt", "a==1");
        // requirements.txt alone leaves the flag false; adding bom.xml sets it.
        assertFalse(scan(root).isHasThirdPartyScanContent());

        write(root, "bom.xml", "<bom/>");
        assertTrue(scan(root).isHasThirdPartyScanContent());
    }

    @Test
    public void manifestsInsideArchivesAreReadTheSameWay() throws Exception {
        File root = temp.newFolder("m");
        ScanFixture.zip(new File(root, "app.jar"), "requirements.txt", "requests==2.0\n", "x/go.sum", "a/b v1 h1:x\n");

        FileInfo info = scan(root);

        // The trailing newline is gone, and for go.sum only module and version are kept, without
        // the h1 hash.
        assertEquals("requests==2.0", find(info.getItems(), "requirements.txt").getContent());
        assertEquals("a/b v1", find(info.getItems(), "x/go.sum").getContent());
    }

    @Test
    public void bowerFilesAreOnlyReadWhenEnabled() throws Exception {
        File root = temp.newFolder("m");
        write(root, "bower.json", "{\"dependencies\":{\"jquery\":\"3.0.0\"}}");

        // Without bower being enabled the file is still listed but gets no content type.
        assertNull(find(scan(root).getItems(), "m/bower.json").getContentType());
    }

    @Test
    public void aMalformedManifestIsReportedAndTheScanGoesOn() throws Exception {
        File root = temp.newFolder("m");
        // The JSON breaks off after an open bracket, so reading ends early and the error names
        // EOFException.
        write(root, "composer.lock", "{\"packages\": [");
        write(root, "requirements.txt", "a==1");

        FileInfo info = scan(root);

        ScanResult broken = find(info.getItems(), "m/composer.lock");
        assertNull(broken.getContent());
        assertTrue(broken.getError().contains("EOFException"));
        assertEquals(1, info.getSummary().getInaccessibleFiles());
        assertEquals("a==1", find(info.getItems(), "m/requirements.txt").getContent());
    }

    @Test
    public void requirementsAreParsedIntoTheirParts() {
        RequirementsProcessor processor = new RequirementsProcessor();

        // Extras in brackets are split at commas and trimmed; operator and version follow the
        // name.
        RequirementsProcessor.Requirement requirement = processor.parseRequirement("flask[async, dotenv]>=2.0");
        assertEquals("flask", requirement.name);
        assertEquals(">=", requirement.operator);
        assertEquals("2.0", requirement.version);
        assertEquals(java.util.Arrays.asList("async", "dotenv"), requirement.extras);
        // A direct URL reference gives null instead of a requirement.
        assertNull(processor.parseRequirement("pkg @ https://example.org/pkg.zip"));

        RequirementsProcessor.RequirementLine line =
                processor.parseLine("numpy==1.0; python_version<\"3.8\" --hash=sha256:x");
        assertEquals("numpy==1.0", line.name);
        assertEquals(" python_version<\"3.8\"", line.marker);
        assertEquals("--hash=sha256:x", line.options);
        // A line that starts with an option puts all of it in options.
        assertEquals("-r other.txt", processor.parseLine("-r other.txt").options);
    }

    @Test
    public void gemSectionsHoldTheSpecsAfterTheirCaption() {
        // Each caption line opens a section, and the indented lines after it become its specs.
        GemfileLockProcessor.GemLockFile gems = GemfileLockProcessor.GemLockFile.parse(java.util.Arrays.asList(
                "PATH", "    local (0.1)", "", "GEM", "    rack (2.0.1)", "      rack-test (= 1.0)", ""));

        assertEquals(2, gems.getSections().size());
        assertEquals("PATH", gems.getSections().get(0).getName());
        assertEquals("local", gems.getSections().get(0).getSpecs().get(0).getName());
        GemfileLockProcessor.GemSection gem = gems.getSections().get(1);
        assertEquals("GEM", gem.getName());
        assertEquals(2, gem.getSpecs().size());
        // A spec's toString is the original line with its indentation, and the six-space
        // dependency line still counts as a spec of GEM.
        assertEquals("      rack-test (= 1.0)", gem.getSpecs().get(1).toString());
    }

    @Test
    public void podSubSpecsKeepTheirPodName() {
        // The lines are given without a header, yet getHeader still returns PODS:.
        CocoapodsScanner.PodsDocument pods = new CocoapodsScanner.PodsDocument(java.util.Arrays.asList(
                "  - Firebase/Core (= 5.0.0):", "    - FirebaseAnalytics (5.0.0)", "  - not a pod"));

        assertEquals("PODS:", pods.getHeader());
        // The line  - not a pod, which has no version in parentheses, is skipped, leaving two
        // dependencies.
        assertEquals(2, pods.getDependencies().size());
        assertEquals("Firebase/Core", pods.getDependencies().get(0).getName());
        // The name drops the version part while toString keeps the whole original line.
        assertEquals("  - Firebase/Core (= 5.0.0):", pods.getDependencies().get(0).toString());
        // Indent counts leading spaces: four for the nested dependency.
        assertEquals(4, pods.getDependencies().get(1).getIndent());
    }
}
