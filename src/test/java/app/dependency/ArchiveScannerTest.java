/*
 * Exercises ArchiveScanner end to end through the ScanFixture helpers: each test builds a small
 * tree under a temporary folder, scans it, and locates results by path with find. setUp makes a
 * proj folder with one text file, one file with a class extension and a hidden .git entry, and
 * several counts below depend on exactly that tree. Settings are passed to scan as key=value
 * strings and cover filters, path hiding, sizes, hashes, archive extensions, Maven id anonymizing
 * and error handling.
 */
package app.dependency;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static app.dependency.ScanFixture.find;
import static app.dependency.ScanFixture.scan;
import static app.dependency.ScanFixture.write;
import static app.dependency.ScanFixture.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ArchiveScannerTest {

    /**
     * Maven's usual place for pom.properties inside a jar; the archive test writes group, artifact
     * and version into it.
     */
    private static final String POM = "META-INF/maven/org.acme/lib/pom.properties";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File root;

    @Before
    public void setUp() throws Exception {
        // Expected paths begin with proj/, the scanned folder's own name, followed by the path
        // inside it.
        root = temp.newFolder("proj");
        write(root, "a.txt", "hello\n");
        write(root, "sub/Main.class", "not really a class");
        // The .git entry is missing from default scans but appears once dirExcludes is overridden,
        // so the default directory excludes are what hide it.
        write(root, ".git/config", "hidden");
    }

    @Test
    public void plainFilesAreRecordedWithPathSizeAndSha1() throws Exception {
        FileInfo info = scan(root);

        ScanResult a = find(info.getItems(), "proj/a.txt");
        // The content hello plus a newline is six bytes, hence size 6.
        assertEquals(Long.valueOf(6), a.getSize());
        assertEquals(new File(root, "a.txt").lastModified(), a.getLastModified());
        assertEquals(Digests.digest("hello\n", "SHA-1"), a.getSha1());
        assertNotNull(find(info.getItems(), "proj/sub/Main.class"));
        assertNull("hidden folders are skipped", find(info.getItems(), "proj/.git/config"));
        // Only a.txt and sub/Main.class count as files, and Main.class is counted as a class file
        // even though its bytes are not valid bytecode.
        assertEquals(2, info.getSummary().getFiles());
        assertEquals(1, info.getSummary().getClassFiles());
        assertEquals(2, info.getSummary().getDirectories());
    }

    @Test
    public void archivesAreOpenedAndTheirMavenIdsRead() throws Exception {
        // The zip helper takes the target file and then alternating entry names and contents.
        File jar = zip(new File(root, "lib/lib.jar"), POM, "groupId=org.acme\nartifactId=lib\nversion=1.0\n",
                "org/acme/Lib.class", "x");
        // The boolean chooses gzip compression: false for files.tar, true for files.tgz.
        ScanFixture.tar(new File(root, "lib/files.tar"), false, "t/in-tar.txt", "t");
        ScanFixture.tar(new File(root, "lib/files.tgz"), true, "t/in-tgz.txt", "t");

        FileInfo info = scan(root);

        ArchiveResult archive = (ArchiveResult) find(info.getItems(), "proj/lib/lib.jar");
        assertEquals(Long.valueOf(jar.length()), archive.getSize());
        // Forty hex characters is the length of a SHA-1 digest.
        assertEquals(40, archive.getSha1().length());
        assertNotNull(find(archive.getItems(), "org/acme/Lib.class"));
        // By default the Maven id read from pom.properties is reported hashed through
        // HashingService.hashPath; anonymizeArtifactIds=false further down keeps it readable.
        assertEquals(new HashingService().hashPath("org.acme:lib:1.0"), archive.getIds().get(0).getId());
        // Entries inside archives are found by their path within the archive, without the
        // archive's own path in front.
        assertNotNull(find(info.getItems(), "t/in-tar.txt"));
        assertNotNull(find(info.getItems(), "t/in-tgz.txt"));
        // Three archives: the jar, the tar and the tgz.
        assertEquals(3, info.getSummary().getArchives());

        archive = (ArchiveResult) find(scan(root, "anonymizeArtifactIds=false").getItems(), "proj/lib/lib.jar");
        assertEquals("org.acme:lib:1.0", archive.getIds().get(0).getId());
        archive = (ArchiveResult) find(scan(root, "pomProperties=false").getItems(), "proj/lib/lib.jar");
        // With pomProperties=false the pom.properties file is not read, so the jar carries no ids.
        assertTrue(archive.getIds().isEmpty());
    }

    @Test
    public void theSameArchiveTwiceIsOnlyReferencedTheSecondTime() throws Exception {
        File first = zip(new File(root, "one/lib.jar"), "a.txt", "a");
        // Same entry name and content in two folders gives two archives with equal SHA-1.
        File second = zip(new File(temp.newFolder("other"), "lib.jar"), "a.txt", "a");

        FileInfo info = scan(Arrays.asList(first, second));

        assertEquals(2, info.getItems().size());
        // The first copy scanned lists its single entry; the second keeps its own record but an
        // empty item list, since those contents were already reported.
        assertEquals(1, ((ArchiveResult) info.getItems().get(0)).getItems().size());
        assertTrue(((ArchiveResult) info.getItems().get(1)).getItems().isEmpty());
        assertEquals(info.getItems().get(0).getSha1(), info.getItems().get(1).getSha1());
    }

    @Test
    public void aCorruptArchiveIsScannedAsAPlainFileAndTheScanGoesOn() throws Exception {
        // A .zip name whose bytes are not a zip is hashed as a plain file instead of failing the
        // scan.
        write(root, "broken.zip", "this is no zip");

        FileInfo info = scan(root);

        ScanResult broken = find(info.getItems(), "proj/broken.zip");
        assertEquals(Digests.digest("this is no zip", "SHA-1"), broken.getSha1());
        assertNotNull(find(info.getItems(), "proj/a.txt"));
    }

    @Test
    public void anUnreadableFileIsReportedAndCounted() throws Exception {
        // A symbolic link to a missing target cannot be read; the item gets an error, the summary
        // counts one error and one inaccessible file, and the other files are still scanned.
        java.nio.file.Files.createSymbolicLink(new File(root, "gone.zip").toPath(), new File(root, "missing").toPath());

        FileInfo info = scan(root);

        ScanResult gone = find(info.getItems(), "proj/gone.zip");
        assertTrue(gone.getError().startsWith("Could not scan proj/gone.zip"));
        assertEquals(1, info.getSummary().getErrorCount());
        assertEquals(1, info.getSummary().getInaccessibleFiles());
        assertNotNull(find(info.getItems(), "proj/a.txt"));
    }

    @Test
    public void aFailingScanIsCountedAsAnError() {
        FileInfo info = new FileInfo(new ScanConfiguration(new java.util.Properties()));
        ArchiveScanner scanner = new ArchiveScanner(new MetadataHelper(), new HashingService());
        // The injected exception makes scanArchives fail; the failure is counted once and no items
        // are kept.
        scanner.setInjectedError(new IllegalStateException("injected"));

        scanner.scanArchives(new ScanJob(new ScanSettings(info, null), Collections.singletonList(root)));

        assertEquals(1, info.getSummary().getErrorCount());
        assertTrue(info.getItems().isEmpty());
    }

    @Test
    public void filterSettingsSelectWhatIsScanned() throws Exception {
        write(root, "sub/deep/b.txt", "b");

        // Overriding dirExcludes with an unrelated pattern replaces the default, so the hidden
        // .git folder is scanned again.
        assertNotNull(find(scan(root, "dirExcludes=**/build").getItems(), "proj/.git/config"));
        // A bare folder name excludes that folder directly under the scanned root.
        assertNull(find(scan(root, "dirExcludes=sub").getItems(), "proj/sub/Main.class"));
        // fileIncludes keeps only .txt files and fileExcludes then drops b.txt, so excludes win
        // over includes.
        FileInfo included = scan(root, "fileIncludes=**/*.txt", "fileExcludes=**/b.txt");
        assertNotNull(find(included.getItems(), "proj/a.txt"));
        assertNull(find(included.getItems(), "proj/sub/Main.class"));
        assertNull(find(included.getItems(), "proj/sub/deep/b.txt"));
        // maxDepth=2 reaches a file one folder below proj but not one two folders below.
        FileInfo shallow = scan(root, "maxDepth=2");
        assertNotNull(find(shallow.getItems(), "proj/sub/Main.class"));
        assertNull(find(shallow.getItems(), "proj/sub/deep/b.txt"));
    }

    @Test
    public void nameSettingsHidePathsAndMarkProprietaryArchives() throws Exception {
        write(root, "classes/com/acme/Secret.class", "s");
        zip(new File(root, "acme-core.jar"), "x.txt", "x");

        // With resourceNames=false every non-archive item loses its path and instead carries
        // noPathReason all and a SHA-1 of its name.
        FileInfo hidden = scan(root, "resourceNames=false");
        ScanResult a = find(hidden.getItems(), "proj/a.txt");
        assertNull(a);
        for (ScanResult result : hidden.getItems()) {
            if (!(result instanceof ArchiveResult)) {
                assertEquals("all", result.getNoPathReason());
                assertNotNull(result.getNameSha1());
            }
        }

        // proprietaryPackages hides class files under com.acme with that reason, while
        // proprietaryRegexes marks acme-core.jar as proprietary yet leaves its path findable.
        FileInfo proprietary = scan(root, "proprietaryPackages=com.acme", "proprietaryRegexes=acme-core");
        assertNull(find(proprietary.getItems(), "proj/classes/com/acme/Secret.class"));
        boolean hiddenSecret = false;
        for (ScanResult result : proprietary.getItems()) {
            hiddenSecret |= "proprietaryPackages".equals(result.getNoPathReason());
        }
        assertTrue(hiddenSecret);
        assertTrue(((ArchiveResult) find(proprietary.getItems(), "proj/acme-core.jar")).isProprietary());
    }

    @Test
    public void sizeAndHashSettingsLeaveThemOut() {
        // fileSizes=false drops only the size, keeping the SHA-1; hashFiles=false drops the SHA-1.
        ScanResult noSize = find(scan(root, "fileSizes=false").getItems(), "proj/a.txt");
        assertNull(noSize.getSize());
        assertNotNull(noSize.getSha1());
        ScanResult noHash = find(scan(root, "hashFiles=false").getItems(), "proj/a.txt");
        assertNull(noHash.getSha1());
    }

    @Test
    public void archiveExtensionSettingsChooseWhatIsOpened() throws Exception {
        zip(new File(root, "lib.jar"), "in-jar.txt", "j");
        zip(new File(root, "lib.zip"), "in-zip.txt", "z");

        // zip=zip|7z narrows the zip-type extensions, so lib.jar is no longer opened and is
        // reported as a plain file.
        FileInfo info = scan(root, "zip=zip|7z");

        assertNotNull(find(info.getItems(), "in-zip.txt"));
        assertNull(find(info.getItems(), "in-jar.txt"));
        assertFalse(find(info.getItems(), "proj/lib.jar") instanceof ArchiveResult);
    }

    @Test
    public void listSchemesGivesTheExtensionsInForce() {
        ArchiveScanner scanner = new ArchiveScanner(new MetadataHelper(), new HashingService());
        Set<String> defaults = new TreeSet<>(Arrays.asList(
                "zip", "jar", "war", "ear", "aar", "tar", "tar.gz", "tgz", "tar.bz2", "tbz2"));

        // With no properties set, the ten default extensions are in force.
        assertEquals(defaults, scanner.listSchemes(new ScanConfiguration(new java.util.Properties())));

        java.util.Properties properties = new java.util.Properties();
        // Setting zip replaces the whole zip family, so jar, war, ear and aar vanish, and bad/ext
        // and 7z do not appear in the result; setting tbz2 drops tar.bz2, while tar, tar.gz and
        // tgz keep their defaults.
        properties.setProperty("zip", "zip|nupkg|bad/ext|7z");
        properties.setProperty("tbz2", "tbz2");
        assertEquals(new TreeSet<>(Arrays.asList("zip", "nupkg", "tar", "tar.gz", "tgz", "tbz2")),
                scanner.listSchemes(new ScanConfiguration(properties)));
    }
}
