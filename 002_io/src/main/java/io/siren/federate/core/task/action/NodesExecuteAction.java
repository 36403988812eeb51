/*
 * Defines the node task execution action under a fixed internal name, with one shared instance and
 * a factory for empty responses.
 */
package io.siren.federate.core.task.action;

import org.elasticsearch.action.ActionType;

/**
 * Action to execute a federate task on a number of nodes
 *
 */
public class NodesExecuteAction extends ActionType<NodesTaskResponse> {

    /**
     * NAME is a compile-time constant, so it is available while this instance is being built.
     */
    public static final NodesExecuteAction INSTANCE = new NodesExecuteAction();
    public static final String NAME = "cluster:internal/federate/task/nodes/execute";

    protected NodesExecuteAction() {
        super(NAME);
    }

    public NodesTaskResponse newInstance() {
        return new NodesTaskResponse();
    }

    public NodesTaskResponse newResponse() {
        return newInstance();
    }
}
