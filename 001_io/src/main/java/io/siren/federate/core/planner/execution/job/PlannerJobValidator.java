package io.siren.federate.core.planner.execution.job;

import org.elasticsearch.action.ActionRequest;

/**
 * A check that a planner request must pass before the planner gets it. A failed check throws.
 */
public interface PlannerJobValidator {

    void validate(ActionRequest request);
}
