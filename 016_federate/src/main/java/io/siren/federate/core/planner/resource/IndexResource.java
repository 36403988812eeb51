/*
 * Resource for one index, using the index name as its id.
 */
package io.siren.federate.core.planner.resource;

import java.util.Objects;

/**
 * Resource representing an index.
 *
 */
public class IndexResource extends Resource {

    private final String index;

    /**
     * Because the id is the index name, a manager keyed by id merges two resources for the same
     * index into one.
     */
    public IndexResource(String index) {
        super(index);
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && obj instanceof IndexResource other && Objects.equals(index, other.index);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), index);
    }

}
