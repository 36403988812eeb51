/*
 * Declares the broadcast task execution action: INSTANCE together with the NAME string identifies
 * this action and ties it to BroadcastTaskResponse on the transport layer.
 */
package io.siren.federate.core.action.execute;

import org.elasticsearch.action.ActionType;

public class BroadcastTaskType extends ActionType<BroadcastTaskResponse> {
    public static final BroadcastTaskType INSTANCE = new BroadcastTaskType();
    public static final String NAME = "cluster:internal/federate/task/broadcast/execute";

    protected BroadcastTaskType() {
        super(NAME);
    }
}
