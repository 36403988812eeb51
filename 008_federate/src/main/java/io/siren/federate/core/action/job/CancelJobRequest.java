/*
 * Cancel-tasks request that picks tasks by their X-Opaque-Id header rather than by task id. The id
 * is set through setOpaqueId, checked by validate, and sent on the wire after the parent's fields.
 */
package io.siren.federate.core.action.job;

import java.io.IOException;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.admin.cluster.node.tasks.cancel.CancelTasksRequest;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.tasks.Task;

public class CancelJobRequest extends CancelTasksRequest {

    private String opaqueId;

    public CancelJobRequest() {

    }

    /**
     * Reads in the same order writeTo writes: the parent's fields first, then the opaque id.
     */
    public CancelJobRequest(StreamInput in) throws IOException {
        super(in);
        opaqueId = in.readString();
    }

    @Override
    public ActionRequestValidationException validate() {
        // The check matters because match calls equals on the id, so a null id must be rejected
        // first.
        if (opaqueId == null) {
            return ValidateActions.addValidationError("X-Opaque-Id is missing", null);
        }
        return null;
    }

    @Override
    public boolean match(Task task) {
        // A task matches when its header equals the stored id. Tasks whose action name starts with
        // this cancel action's name are left out, even when they carry the same header.
        return opaqueId.equals(task.getHeader("X-Opaque-Id"))
                && !task.getAction().startsWith(CancelJobAction.NAME);
    }

    public void setOpaqueId(String xOpaqueId) {
        this.opaqueId = xOpaqueId;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(opaqueId);
    }
}
