/*
 * Base node of a dependency graph. Each resource has a string id, concurrent sets of parents and
 * children, and an attribute map created on first use. Equality and hash here depend on the id
 * alone, and subclasses narrow equality with their own fields.
 */
package io.siren.federate.core.planner.lock;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Abstract representation of a resource to track its dependencies
 */
public abstract class Resource {

    private final String id;
    private final Set<Resource> children = ConcurrentHashMap.newKeySet();
    private final Set<Resource> parents = ConcurrentHashMap.newKeySet();
    private Map<String, Object> attributes;

    public Resource(String id) {
        this.id = id;
    }

    public boolean addChild(Resource resource) {
        return children.add(resource);
    }

    public void removeChild(Resource resource) {
        children.remove(resource);
    }

    /**
     * Adding the same parent twice trips the assertion. The manager calls this only after addChild
     * reports a new link.
     */
    public void addParent(Resource resource) {
        boolean added = parents.add(resource);
        assert added : String.format("Parent already exists : RESOURCE %s PARENT %s", getId(), resource.getId());
    }

    /**
     * Returns how many parents are left. A result of zero tells the manager that nothing else
     * holds this resource.
     */
    public int removeParent(Resource resource) {
        parents.remove(resource);
        return countParents();
    }

    public Set<Resource> getParents() {
        return parents;
    }

    public int countParents() {
        return parents.size();
    }

    public String getId() {
        return id;
    }

    public Set<Resource> getChildren() {
        return children;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Resource other && Objects.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    /**
     * The map is created on the first write, so getAttribute returns null for any key before that.
     */
    public void setAttribute(String key, Object value) {
        if (attributes == null) {
            attributes = new HashMap<>();
        }
        attributes.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getAttribute(String key) {
        return attributes != null ? (T) attributes.get(key) : null;
    }

}
