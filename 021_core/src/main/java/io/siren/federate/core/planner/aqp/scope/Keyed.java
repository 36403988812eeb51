/*
 * Equality and hash rest on the id alone, not on the runtime class, so two different subclasses
 * with equal ids are equal and meet as map keys; two null ids are also equal.
 */
package io.siren.federate.core.planner.aqp.scope;

import java.util.Objects;

/**
 * A resource, or the key of one, identified by its id.
 */
public abstract class Keyed<C> {

    private final C id;

    protected Keyed(C id) {
        this.id = id;
    }

    public C getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Keyed<?> other && Objects.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + "]";
    }
}
