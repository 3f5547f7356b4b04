/*
 * A mutable node of a dependency graph. It holds an id, a direct flag and its child nodes in
 * insertion order.
 */
package app.dependency;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a module's dependency graph.
 */
public class DependencyNode {

    private String id;
    private boolean direct;
    private final List<DependencyNode> dependencies = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isDirect() {
        return direct;
    }

    public void setDirect(boolean direct) {
        this.direct = direct;
    }

    /**
     * Returns the live list, so adding through it has the same effect as addDependency. The same
     * node can be added more than once.
     */
    public List<DependencyNode> getDependencies() {
        return dependencies;
    }

    public void addDependency(DependencyNode dependency) {
        this.dependencies.add(dependency);
    }
}
