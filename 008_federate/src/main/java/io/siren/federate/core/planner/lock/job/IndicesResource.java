package io.siren.federate.core.planner.lock.job;

import io.siren.federate.core.planner.lock.Resource;

/**
 * Tracks the indices a job works on. The resources of the job hang under it, so that they are
 * released when the job releases it.
 */
public class IndicesResource extends Resource {

    public IndicesResource(String id) {
        super(id);
    }
}
