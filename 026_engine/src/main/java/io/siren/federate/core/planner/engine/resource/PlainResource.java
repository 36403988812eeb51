/*
 * A resource with no extra state, equal only to plain resources with the same id.
 */
package io.siren.federate.core.planner.engine.resource;

public class PlainResource extends Resource {

    public PlainResource(String id) {
        super(id);
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && obj instanceof PlainResource;
    }

}
