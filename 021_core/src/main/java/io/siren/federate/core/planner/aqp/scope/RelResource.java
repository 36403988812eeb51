package io.siren.federate.core.planner.aqp.scope;

/**
 * A node of a plan, for which the resources of its inputs are kept.
 */
public class RelResource extends ScopedResource<Object> {

    public RelResource(Object node) {
        super(node);
    }
}
