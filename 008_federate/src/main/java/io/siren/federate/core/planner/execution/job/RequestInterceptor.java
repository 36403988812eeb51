package io.siren.federate.core.planner.execution.job;

import org.elasticsearch.action.ActionRequest;

/**
 * Sees each request of a planner action before the planner runs it.
 */
public interface RequestInterceptor {

    void intercept(ActionRequest request);
}
