/*
 * Plain resource identified only by its id, matched by equals only against other GenericResource
 * instances.
 */
package io.siren.federate.core.planner.resource;

/**
 * Generic resource
 *
 */
public class GenericResource extends Resource {

    public GenericResource(String id) {
        super(id);
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && obj instanceof GenericResource;
    }
}
