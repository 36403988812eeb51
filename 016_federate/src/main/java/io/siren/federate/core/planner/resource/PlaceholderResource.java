/*
 * Marker resource identified only by its id, matched by equals only against other
 * PlaceholderResource instances.
 */
package io.siren.federate.core.planner.resource;

/**
 * Placeholder resource
 *
 */
public class PlaceholderResource extends Resource {

    public PlaceholderResource(String id) {
        super(id);
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && obj instanceof PlaceholderResource;
    }

}
