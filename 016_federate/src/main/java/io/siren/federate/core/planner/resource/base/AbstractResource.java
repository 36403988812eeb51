/*
 * Abstract base for resources that adds a type check to equality. An AbstractResource can only
 * equal another AbstractResource with the same id.
 */
package io.siren.federate.core.planner.resource.base;

import io.siren.federate.core.planner.resource.Resource;

/**
 * Abstract resource
 *
 */
public abstract class AbstractResource extends Resource {

    public AbstractResource(String id) {
        super(id);
    }

    @Override
    public boolean equals(Object obj) {
        // Anything that is not an AbstractResource is rejected before the id comparison in
        // Resource.
        if (!(obj instanceof AbstractResource)) {
            return false;
        }
        return super.equals(obj);
    }

}
