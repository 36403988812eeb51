/*
 * Defines the broadcast task execution action under a fixed internal name, with one shared
 * instance and a factory for empty responses.
 */
package io.siren.federate.core.task.action;

import org.elasticsearch.action.ActionType;

/**
 * Action to execute a broadcast federate task
 */
public class BroadcastExecuteAction extends ActionType<BroadcastTaskResponse> {

    /**
     * NAME is a compile-time constant, so it is already set when this instance is built above it.
     */
    public static final BroadcastExecuteAction INSTANCE = new BroadcastExecuteAction();
    public static final String NAME = "cluster:internal/federate/task/broadcast/execute";

    protected BroadcastExecuteAction() {
        super(NAME);
    }

    public BroadcastTaskResponse newInstance() {
        return new BroadcastTaskResponse();
    }

    public BroadcastTaskResponse newResponse() {
        return newInstance();
    }
}
