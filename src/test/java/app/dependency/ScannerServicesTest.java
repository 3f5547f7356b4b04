/*
 * Exercises four services against a FileInfo built from a ScanConfiguration.
 * ArchiveScanner.scanTree turns a ScanJobBuilder's project, dependency graph, content and
 * resources into a ModuleItem. ClientInfoCollector fills the scan summary and honours its on/off
 * settings. The remaining tests cover the Json helpers' read/write round trips and HashingService.
 */
package app.dependency;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static app.dependency.ScanFixture.find;
import static app.dependency.ScanFixture.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ScannerServicesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void scanTreeAddsAModuleWithItsGraphContentsAndResources() throws Exception {
        // The jar lies in a separate "repo" folder outside the root, while the module and its
        // resource lie inside it; the expected paths below differ accordingly.
        File root = temp.newFolder("build");
        File module = new File(root, "modules/app");
        File content = ScanFixture.zip(new File(temp.newFolder("repo"), "dep.jar"), "d.txt", "d");
        write(module, "res/app.properties", "a=1");
        FileInfo info = new FileInfo(new ScanConfiguration(new Properties()));
        // dep:1 is declared direct with transitive:2 as its child, and transitive:2 is also
        // declared on its own as not direct, with a null child list.
        ScanJobBuilder builder = new ScanJobBuilder(new ScanSettings(info, null))
                .setRootDir(root)
                .setProject("app", "1.0", module)
                .addDependencies("org.x:dep:1", true, Collections.singletonList("org.x:transitive:2"))
                .addDependencies("org.x:transitive:2", false, null)
                .addContent(content, "org.x:dep:1")
                .addResource(new File(module, "res"), null);

        new ArchiveScanner(new MetadataHelper(), new HashingService()).scanTree(builder);

        ModuleItem item = (ModuleItem) info.getItems().get(0);
        assertEquals("app", item.getName());
        assertEquals("1.0", item.getVersion());
        // The module path is relative to the root dir.
        assertEquals("modules/app", item.getPath());
        DependencyNode direct = item.getDependencies().get(0);
        assertTrue(direct.isDirect());
        assertEquals("org.x:transitive:2", direct.getDependencies().get(0).getId());
        // Top-level dependencies come back in the order they were added.
        assertFalse(item.getDependencies().get(1).isDirect());
        // The jar is found under its bare file name and carries the id it was added with, while
        // the resource is found under its root-relative path.
        ScanResult dependency = find(item.getItems(), "dep.jar");
        assertEquals("org.x:dep:1", dependency.getId());
        assertTrue(dependency.isDependency());
        assertNotNull(find(item.getItems(), "modules/app/res/app.properties"));
        // The summary counts one archive, the jar, and two files.
        assertEquals(1, info.getSummary().getArchives());
        assertEquals(2, info.getSummary().getFiles());

        // The same builder and FileInfo are reused, so the second scan appends a second item. A
        // module folder outside the root is reported by its folder name alone.
        builder.setProject("outside", "2.0", temp.newFolder("elsewhere"));
        new ArchiveScanner(new MetadataHelper(), new HashingService()).scanTree(builder);
        assertEquals("elsewhere", info.getItems().get(1).getPath());
    }

    @Test
    public void clientInfoIsCollectedPartByPart() {
        FileInfo info = new FileInfo(new ScanConfiguration(new Properties()));

        // Default settings collect the driver name, version, OS, architecture, host name and
        // java.version, but not java.home.
        new ClientInfoCollector().collect(new ScanContextHolder(info));

        ScanSummary summary = info.getSummary();
        assertEquals("dependency-scanner", summary.getScannerDriver());
        assertNotNull(summary.getScannerVersion());
        assertEquals(System.getProperty("os.name"), summary.getOperatingSystem());
        assertEquals(System.getProperty("os.arch"), summary.getProcessorArchitecture());
        assertNotNull(summary.getHostName());
        assertEquals(System.getProperty("java.version"), summary.getClientInfo().get("java.version"));
        assertFalse(summary.getClientInfo().containsKey("java.home"));

        Properties off = new Properties();
        // The "ipAddresses" switch also controls the host name, which comes back null below.
        for (String key : Arrays.asList("operatingSystem", "procArch", "ipAddresses", "jreInfo")) {
            off.setProperty(key, "false");
        }
        FileInfo quiet = new FileInfo(new ScanConfiguration(off));
        new ClientInfoCollector().collect(new ScanContextHolder(quiet));
        assertNull(quiet.getSummary().getOperatingSystem());
        assertNull(quiet.getSummary().getProcessorArchitecture());
        assertNull(quiet.getSummary().getHostName());
        // Comparing as lists checks key order, so client info must keep insertion order and hold
        // just these two keys.
        assertEquals(Arrays.asList("insight.scannerDriver", "insight.scannerVersion"),
                Arrays.asList(quiet.getSummary().getClientInfo().keySet().toArray()));
    }

    @Test
    public void jsonReadsBackWhatItWrites() throws Exception {
        File file = new File(temp.getRoot(), "out/tree.json");
        ObjectNode tree = JsonNodeFactory.instance.objectNode().put("name", "x").put("score", 1.5);
        // asStringList below skips the null element, giving ["a"].
        tree.putArray("tags").add("a").addNull();

        Json.writeTree(file, tree);
        assertEquals(tree, Json.readTree(file));
        try (InputStream in = Json.fileSource(file).openStream()) {
            assertEquals(tree, Json.readTree(IOUtils.toByteArray(in)));
        }
        Json.writeValue(file, new String[]{"a", "b"});
        assertArrayEquals(new String[]{"a", "b"}, Json.readValue(file, String[].class));
        assertEquals(tree, Json.readTree(new String(Json.toBytes(tree), "UTF-8")));
        // readValue unwraps an object's "aaData" array, the same key toDataTable puts rows under.
        assertArrayEquals(new String[]{"c"}, Json.readValue("{\"aaData\": [\"c\"]}", String[].class));
        assertEquals(Collections.singletonMap("k", 2), Json.readValue(Json.toJsonString(Collections.singletonMap("k", 2)),
                java.util.Map.class));

        ObjectNode table = Json.toDataTable(Collections.<JsonNode>singletonList(tree));
        assertEquals(tree, table.get("aaData").get(0));
        ObjectNode wrapped = Json.wrapWithMetadata("user", "127.0.0.1", "here", table);
        assertEquals("user", wrapped.get("user").asText());
        assertEquals(table, wrapped.get("data"));
        assertEquals(Arrays.asList("a"), Json.asStringList(tree.get("tags")));
        // An empty array gives null, not an empty list.
        assertNull(Json.asStringList(JsonNodeFactory.instance.arrayNode()));
        assertEquals(Float.valueOf(1.5f), Json.asFloat(tree.get("score")));
        assertEquals("x", Json.asText(tree.get("name")));
        // tree.get returns null for a missing field, and asText passes that null through.
        assertNull(Json.asText(tree.get("missing")));
        // arrayNode builds an array node even from null.
        assertTrue(Json.arrayNode(null) instanceof ArrayNode);
    }

    @Test
    public void namesAreHashedPartByPart() {
        HashingService hashing = new HashingService();

        // Yields a 40-hex-digit digest; null yields null, and the empty string is returned as is
        // rather than hashed.
        assertEquals("a94a8fe5ccb19ba61c4c0873d391e987982fbbd3", hashing.hash("test"));
        assertNull(hashing.hash(null));
        assertEquals("", hashing.hash(""));
        // hashPath splits on "::", hashes each part and rejoins the parts with "::".
        assertEquals(hashing.hash("g") + "::" + hashing.hash("1"), hashing.hashPath("g::1"));
        assertNull(hashing.hashPath(null));
    }
}
