/*
 * Declares the nodes task execution action: INSTANCE together with the NAME string identifies this
 * action and ties it to NodesTaskResponse on the transport layer.
 */
package io.siren.federate.core.action.execute;

import org.elasticsearch.action.ActionType;

public class NodesTaskType extends ActionType<NodesTaskResponse<?>> {
    public static final NodesTaskType INSTANCE = new NodesTaskType();
    public static final String NAME = "cluster:internal/federate/task/nodes/execute";

    protected NodesTaskType() {
        super(NAME);
    }
}
