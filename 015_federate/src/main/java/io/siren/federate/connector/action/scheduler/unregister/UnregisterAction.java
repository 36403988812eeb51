/*
 * Singleton action type naming the internal transport action that removes a scheduled job; the
 * private constructor keeps INSTANCE the only one.
 */
package io.siren.federate.connector.action.scheduler.unregister;

import io.siren.federate.connector.action.scheduler.JobResponse;

import org.elasticsearch.action.ActionType;

public class UnregisterAction extends ActionType<JobResponse> {

    public static final UnregisterAction INSTANCE = new UnregisterAction();

    public static final String NAME = "cluster:internal/federate/connector/scheduler/unregister";

    private UnregisterAction() {
        super(NAME);
    }
}
