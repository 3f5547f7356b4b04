/*
 * Checks that a saved container image, scanned either as an unpacked folder or as the tar made
 * from it, yields the files of the layers listed in manifest.json with upper layers overriding
 * lower ones. An entry prefixed .wh. removes the named file from lower layers and is not reported
 * itself, and a layer missing from the manifest is ignored. count walks nested archive results
 * recursively to catch a path reported more than once.
 */
package app.dependency;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static app.dependency.ScanFixture.find;
import static app.dependency.ScanFixture.scan;
import static app.dependency.ScanFixture.tar;
import static app.dependency.ScanFixture.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class DockerImageTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void layersAreScannedTopFirstWithWhiteoutsApplied() throws Exception {
        File image = temp.newFolder("image");
        tar(new File(image, "base/layer.tar"), false, "etc/deleted.txt", "d", "etc/replaced.txt", "old",
                "etc/kept.txt", "k");
        tar(new File(image, "top/layer.tar"), false, "etc/.wh.deleted.txt", "", "etc/replaced.txt", "new");
        tar(new File(image, "unlisted/layer.tar"), false, "etc/unlisted.txt", "u");
        write(image, "manifest.json", "[{\"Config\":\"c.json\",\"Layers\":[\"base/layer.tar\",\"top/layer.tar\"]}]");
        write(image, "c.json", "{}");
        File saved = new File(temp.newFolder("saved"), "image.tar");
        // Packs the image folder with the system tar command, so the test needs tar on the path
        // and expects exit code 0.
        assertEquals(0, new ProcessBuilder("tar", "-C", image.getPath(), "-cf", saved.getPath(), ".")
                .inheritIO().start().waitFor());

        for (File scanned : new File[]{image, saved}) {
            FileInfo info = scan(scanned);

            // replaced.txt is reported once even though two layers hold it, and its hash is that
            // of the top layer's content.
            assertEquals(1, count(info.getItems(), "etc/replaced.txt"));
            assertEquals(Digests.digest("new", "SHA-1"), find(info.getItems(), "etc/replaced.txt").getSha1());
            assertNotNull(find(info.getItems(), "etc/kept.txt"));
            assertNull(find(info.getItems(), "etc/deleted.txt"));
            assertNull(find(info.getItems(), "etc/.wh.deleted.txt"));
            assertNull(find(info.getItems(), "etc/unlisted.txt"));
            assertEquals(3, info.getSummary().getFiles());
        }
    }

    /**
     * Adds one for each result whose path matches, descending into each archive's items.
     */
    private static int count(java.util.List<ScanResult> results, String path) {
        int count = 0;
        for (ScanResult result : results) {
            count += path.equals(result.getPath()) ? 1 : 0;
            if (result instanceof ArchiveResult) {
                count += count(((ArchiveResult) result).getItems(), path);
            }
        }
        return count;
    }
}
