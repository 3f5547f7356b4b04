package app.dependency;

import java.util.ArrayList;
import java.util.List;

/**
 * A module of a build, its dependency graph and the results of its contents and resources.
 */
public class ModuleItem extends ArchiveResult {

    private final String version;
    private final String name;
    /**
     * The roots of the module's dependency graph, kept apart from the result items it inherits.
     */
    private final List<DependencyNode> dependencies = new ArrayList<>();

    /**
     * Note the argument order: version comes before name.
     */
    public ModuleItem(String version, String name) {
        this.version = version;
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public List<DependencyNode> getDependencies() {
        return dependencies;
    }

    public void addDependency(DependencyNode dependency) {
        this.dependencies.add(dependency);
    }
}
