/*
 * Singleton action type that binds the upload-packet name to its nodes response type; the private
 * constructor leaves INSTANCE as the only instance.
 */
package io.siren.federate.core.action.admin.cluster.benchmark;

import org.elasticsearch.action.ActionType;

public class UploadPacketActionType extends ActionType<UploadPacketNodesResponse> {

    public static final UploadPacketActionType INSTANCE = new UploadPacketActionType();
    public static final String NAME = "cluster:monitor/federate/nodes/benchmark/upload_packet";

    private UploadPacketActionType() {
        super(NAME);
    }
}
