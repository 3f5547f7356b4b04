/*
 * Collects the inputs of one scan through chained setters: project name, version and directory, a
 * root directory, text content and resources keyed by directory, and dependency lists keyed by an
 * identifier. A separate set marks which identifiers are third-party. LinkedHashMap keeps the
 * insertion order of contents, resources and dependencies. The package-private getters hand out
 * the live collections.
 */
package app.dependency;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScanJobBuilder {

    private File rootDir;
    private String name;
    private String version;
    private File dir;
    private Map<File, String> contents;
    private Map<File, String> resources;
    private Map<String, List<String>> dependencies;
    /**
     * A plain HashSet, so its iteration order is not defined, unlike the maps above.
     */
    private Set<String> thirdPartyNames;
    private ScanSettings settings;

    public ScanJobBuilder(ScanSettings settings) {
        this.settings = settings;
        this.contents = new LinkedHashMap<>();
        this.resources = new LinkedHashMap<>();
        this.dependencies = new LinkedHashMap<>();
        this.thirdPartyNames = new HashSet<>();
    }

    File getRootDir() {
        return rootDir;
    }

    public ScanJobBuilder setRootDir(File rootDir) {
        this.rootDir = rootDir;
        return this;
    }

    String getName() {
        return name;
    }

    String getVersion() {
        return version;
    }

    File getDir() {
        return dir;
    }

    public ScanJobBuilder setProject(String name, String version, File dir) {
        this.name = name;
        this.version = version;
        this.dir = dir;
        return this;
    }

    public ScanJobBuilder setProjectFromPath(String name, String version, String path) {
        // A null path gives a null directory rather than a File.
        return setProject(name, version, path != null ? new File(path) : null);
    }

    Map<File, String> getContents() {
        return contents;
    }

    Map<File, String> getResources() {
        return resources;
    }

    Map<String, List<String>> getDependencies() {
        return dependencies;
    }

    Set<String> getThirdPartyNames() {
        return thirdPartyNames;
    }

    public ScanJobBuilder addContent(File dir, String content) {
        // A null directory is ignored, and adding the same directory again replaces the earlier
        // content.
        if (dir != null) {
            this.contents.put(dir, content);
        }
        return this;
    }

    public ScanJobBuilder addResource(File dir, String content) {
        if (dir != null) {
            this.resources.put(dir, content);
        }
        return this;
    }

    /**
     * A repeated identifier replaces its list, but passing thirdParty false does not clear an
     * earlier third-party mark.
     */
    public ScanJobBuilder addDependencies(String uuid, boolean thirdParty, List<String> deps) {
        this.dependencies.put(uuid, deps);
        if (thirdParty) {
            this.thirdPartyNames.add(uuid);
        }
        return this;
    }

    public ScanSettings getSettings() {
        return settings;
    }
}
