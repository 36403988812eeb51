/*
 * Base for scope keys: equality holds only between ScopedKey instances and is then decided by
 * Keyed on the id.
 */
package io.siren.federate.core.planner.aqp.scope.keys;

import io.siren.federate.core.planner.aqp.scope.Keyed;

public abstract class ScopedKey<C> extends Keyed<C> {

    public ScopedKey(C id) {
        super(id);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ScopedKey)) {
            return false;
        }
        return super.equals(obj);
    }
}
