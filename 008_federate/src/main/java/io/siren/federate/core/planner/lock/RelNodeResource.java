package io.siren.federate.core.planner.lock;

/**
 * Tracks a node of the logical plan, so that the data it produces stays held while the stages that read it run.
 */
public class RelNodeResource extends Resource {

    public RelNodeResource(String id) {
        super(id);
    }
}
