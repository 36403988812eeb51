/*
 * Registers the internal cluster action under its name and creates empty DataResponse objects;
 * INSTANCE is the shared handle.
 */
package io.siren.federate.core.data.transfer;

import io.siren.federate.core.job.DataResponse;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.ActionType;

public class DataTransferAction extends ActionType<DataResponse> {

    public static final DataTransferAction INSTANCE = new DataTransferAction();
    public static final String ACTION_NAME = "cluster:internal/federate/data/transfer";

    protected DataTransferAction() {
        super(ACTION_NAME);
    }

    public DataResponse createResponse() {
        return new DataResponse();
    }

    /**
     * Same fresh response as createResponse.
     */
    public ActionResponse newResponse() {
        return createResponse();
    }
}
