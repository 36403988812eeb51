/*
 * Node of a dependency graph: each resource keeps sets of its children and its parents, plus
 * optional attributes. Links must be set on both sides by the caller, first addChild on the parent
 * and then addParent on the child. removeParent returns how many parents remain. Identity is the
 * id string, and subclasses add checks on top of it.
 */
package io.siren.federate.core.planner.resource;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class describing a lightweight planner resource. The resources are organized as a DAG. If a resource
 * A is a child of B, A is dependent on B.
 */
public abstract class Resource {

    private final String resourceId;
    /**
     * Concurrent sets, so links can be added or removed during iteration without
     * ConcurrentModificationException.
     */
    private final Set<Resource> children = ConcurrentHashMap.newKeySet();
    private final Set<Resource> parents = ConcurrentHashMap.newKeySet();
    /**
     * Created on the first setAttribute. It is a plain HashMap, so it has no locking of its own.
     */
    private Map<String, Object> attributes;

    public Resource(String id) {
        this.resourceId = id;
    }

    /**
     * The result is false when the resource is already a child. Callers can use it to add the
     * parent link only once.
     */
    public boolean addChild(Resource resource) {
        return children.add(resource);
    }

    public void removeChild(Resource resource) {
        children.remove(resource);
    }

    public void addParent(Resource resource) {
        boolean added = parents.add(resource);
        // Checked only when assertions are enabled, so without them a duplicate parent is silently
        // ignored.
        assert added : "Parent already exists : RESOURCE " + getId() + " PARENT " + resource.getId();
    }

    public int removeParent(Resource resource) {
        parents.remove(resource);
        // A result of 0 means no parent still depends on this resource.
        return getParentCount();
    }

    @Override
    public boolean equals(Object obj) {
        // Uses only the id, so resources of different subclasses with the same id are equal here.
        // hashCode below uses the same id.
        return obj instanceof Resource other && Objects.equals(resourceId, other.resourceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(resourceId);
    }

    public Set<Resource> getParents() {
        return parents;
    }

    public int getParentCount() {
        return parents.size();
    }

    public String getId() {
        return resourceId;
    }

    public Set<Resource> getChildren() {
        return children;
    }

    public void setAttribute(String key, Object value) {
        if (attributes == null) {
            this.attributes = new HashMap<>();
        }
        attributes.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getAttribute(String key) {
        // The unchecked cast is not checked here, so a wrong T fails where the caller uses the
        // value. It returns null when no attribute was ever set.
        return attributes != null ? (T) attributes.get(key) : null;
    }

}
