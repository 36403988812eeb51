/*
 * Base type for resources linked in a parent-child graph, with equality based on the resource id
 * alone. Children and parents sit in concurrent sets keyed on equals and hashCode, so subclasses
 * that add fields to equality decide which instances count as duplicates. A lazily created map
 * carries arbitrary attributes.
 */
package io.siren.federate.core.planner.resource;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Resource2 {

  private final String resourceId;
  private final Set<Resource2> children = ConcurrentHashMap.newKeySet();
  private final Set<Resource2> parents = ConcurrentHashMap.newKeySet();
  private Map<String, Object> attributes;

  public Resource2(final String resourceId) {
    super();
    this.resourceId = resourceId;
  }

  public boolean addChild(final Resource2 resource) {
    return this.children.add(resource);
  }

  public void removeChild(final Resource2 resource) {
    this.children.remove(resource);
  }

  public void addParent(final Resource2 resource) {
    // When assertions are enabled, adding a parent that is already present fails. Without
    // assertions, the duplicate is silently ignored.
    final boolean added = this.parents.add(resource);
    // cannot have duplicates
    assert added : String.format("Parent already exists : RESOURCE %s PARENT %s", this.getId(), resource.getId());
  }

  /**
   * Returns how many parents remain after removal, letting a caller see when the last one is gone.
   */
  public int removeParent(final Resource2 resource) {
    this.parents.remove(resource);
    return this.countParents();
  }

  public Set<Resource2> getParents() {
    return this.parents;
  }

  public int countParents() {
    return this.parents.size();
  }

  public String getId() {
    return this.resourceId;
  }

  public Set<Resource2> getChildren() {
    return this.children;
  }

  @Override
  public boolean equals(final Object obj) {
    return (obj instanceof Resource2 other) && Objects.equals(this.resourceId, other.resourceId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.resourceId);
  }

  public void putAttribute(final String key, final Object value) {
    // The attribute map is only allocated on the first put.
    if (this.attributes == null) {
      this.attributes = new HashMap<>();
    }
    this.attributes.put(key, value);
  }

  @SuppressWarnings("unchecked")
  public <T> T getAttribute(final String key) {
    // Returns null before any put or for a missing key. Because the cast is unchecked, a value of
    // the wrong type fails with ClassCastException where the caller assigns it.
    return this.attributes != null ? (T) this.attributes.get(key) : null;
  }
}
