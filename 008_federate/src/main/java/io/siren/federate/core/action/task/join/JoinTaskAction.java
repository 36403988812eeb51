package io.siren.federate.core.action.task.join;

import org.elasticsearch.action.ActionType;

/**
 * Runs a join task on the given nodes, each joining the staged inputs it holds.
 */
public class JoinTaskAction extends ActionType<JoinResponse> {

    public static final JoinTaskAction INSTANCE = new JoinTaskAction();
    public static final String NAME = "cluster:internal/federate/task/join";

    protected JoinTaskAction() {
        super(NAME);
    }
}
