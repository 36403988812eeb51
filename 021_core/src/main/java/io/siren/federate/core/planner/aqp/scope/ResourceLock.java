package io.siren.federate.core.planner.aqp.scope;

/**
 * Groups the locks taken for one node of the parsed request, so they are released together.
 */
public class ResourceLock extends ScopedResource<String> {

    public ResourceLock(String id) {
        super(id);
    }
}
