/*
 * Singleton action type naming the internal transport action used to register a scheduled job; its
 * reply is a JobResponse.
 */
package io.siren.federate.connector.action.scheduler.register;

import io.siren.federate.connector.action.scheduler.JobResponse;

import org.elasticsearch.action.ActionType;

public class RegisterAction extends ActionType<JobResponse> {

    public static final RegisterAction INSTANCE = new RegisterAction();

    public static final String NAME = "cluster:internal/federate/connector/scheduler/register";

    private RegisterAction() {
        super(NAME);
    }
}
