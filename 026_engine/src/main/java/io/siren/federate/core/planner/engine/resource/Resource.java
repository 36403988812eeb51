/*
 * A node in a graph of resources, identified by id, that keeps its parents and children in
 * concurrent sets and holds optional attributes. Equality and hashing use only the id, so two
 * instances with the same id count as one entry in these sets. ResourceManager.addDependency keeps
 * the links in both directions.
 */
package io.siren.federate.core.planner.engine.resource;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Resource {

    private final String id;
    private final Set<Resource> children;
    private final Set<Resource> parents;
    /**
     * Created on the first setAttribute. It is a plain HashMap, unlike the concurrent link sets.
     */
    private Map<String, Object> attributes;

    public Resource(String id) {
        this.id = id;
        this.children = ConcurrentHashMap.newKeySet();
        this.parents = ConcurrentHashMap.newKeySet();
    }

    public boolean addChild(Resource resource) {
        return children.add(resource);
    }

    public void removeChild(Resource resource) {
        children.remove(resource);
    }

    public void addParent(Resource resource) {
        boolean added = parents.add(resource);
        // The duplicate check runs only with assertions enabled; otherwise a repeated parent is
        // ignored.
        assert added : String.format("Parent already exists : RESOURCE %s PARENT %s", getId(), resource.getId());
    }

    public int removeParent(Resource resource) {
        parents.remove(resource);
        // Returns how many parents remain. ResourceManager releases the child when this reaches
        // zero.
        return parentCount();
    }

    public Set<Resource> getParents() {
        return parents;
    }

    public int parentCount() {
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
        return obj instanceof Resource && Objects.equals(id, ((Resource) obj).id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    public void setAttribute(String key, Object value) {
        if (attributes == null) {
            attributes = new HashMap<>();
        }
        attributes.put(key, value);
    }

    public <T> T getAttribute(String key) {
        // The cast is unchecked, so a wrong T fails with ClassCastException where the caller uses
        // the value. Returns null if no attribute was ever set.
        return attributes != null ? (T) attributes.get(key) : null;
    }
}
