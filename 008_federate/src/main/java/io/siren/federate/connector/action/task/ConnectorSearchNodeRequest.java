/*
 * Carries one connector search to a single node. It is built from the cluster-level task request
 * or read back from the transport stream, then checked by validate. toConnectorTask turns it into
 * the ConnectorTask that the node actually runs. writeTo and the stream constructor must keep the
 * same field order. createTask returns a cancellable node task, which the transport action casts
 * and attaches the connector task to.
 */
package io.siren.federate.connector.action.task;

import io.siren.federate.connector.task.ConnectorTask;
import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.action.task.FederateCancellableNodeTask;
import io.siren.federate.core.action.task.FederateNodesRequest;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.physical.AliasedField;
import io.siren.federate.core.planner.physical.ProjectField;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.tasks.TaskId;

public class ConnectorSearchNodeRequest extends FederateNodesRequest.NodeRequest {
    private final RequestContext requestContext;
    private final String[] indices;
    private final QueryBuilder query;
    private final DataId dataOutput;
    private final ProjectField[] projectedFields;


    /**
     * Copies the parent request's fields. The query comes from getQuery, so a rewritten query set
     * on the parent replaces the original one here.
     */
    public ConnectorSearchNodeRequest(ConnectorSearchTaskRequest request) {
        super(request);
        this.indices = request.getIndices();
        this.dataOutput = request.getDataOutput();
        this.query = request.getQuery();
        this.projectedFields = request.getProjection();
        this.requestContext = request.getRequestContext();
    }

    /**
     * Reads in the same order that writeTo writes: indices, optional output id, query, projection,
     * optional request context. Changing one side without the other breaks decoding.
     */
    public ConnectorSearchNodeRequest(StreamInput in) throws IOException {
        super(in);
        indices = in.readStringArray();
        dataOutput = in.readOptionalNamedWriteable(DataId.class);
        query = in.readNamedWriteable(QueryBuilder.class);
        projectedFields = in.readArray(ProjectField::readProjectField, AliasedField[]::new);
        requestContext = in.readOptionalWriteable(RequestContext::new);
    }

    @Override
    public ActionRequestValidationException validate() {
        // Gathers every missing field into one exception rather than stopping at the first; a null
        // result means valid. Unlike the task request, an empty projection array passes here.
        ActionRequestValidationException validationException = null;
        if (indices == null) {
            validationException = ValidateActions.addValidationError("indices is missing", validationException);
        }
        if (query == null) {
            validationException = ValidateActions.addValidationError("queryBuilder is missing", validationException);
        }
        if (projectedFields == null) {
            validationException = ValidateActions.addValidationError("projectedFields is missing", validationException);
        }
        return validationException;
    }


    public String[] getIndices() {
        return indices;
    }

    public DataId getDataOutput() {
        return dataOutput;
    }

    public QueryBuilder query() {
        return query;
    }

    public ProjectField[] projectedFields() {
        return projectedFields;
    }

    public ConnectorTask toConnectorTask() {
        // The new task is keyed by the job id. Its task settings come from the base request, and
        // the remaining fields are handed over as they are held here.
        ConnectorTask task = new ConnectorTask(getJobId());
        task.setDataOutput(getDataOutput());
        task.setTaskSettings(getTaskSettings());
        task.setProjectedFields(projectedFields);
        task.setIndices(indices);
        task.setQuery(query);
        task.setRequestContext(requestContext);
        return task;
    }

    @Override
    public Task createTask(long id, String type, String action, TaskId parentTaskId,
                           Map<String, String> headers) {
        // The description is this request's toString. The transport action casts the created task
        // to FederateCancellableNodeTask, so this return type must stay.
        return new FederateCancellableNodeTask(id, type, action, toString(), parentTaskId, headers);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeStringArray(indices);
        out.writeOptionalNamedWriteable(dataOutput);
        out.writeNamedWriteable(query);
        out.writeArray(projectedFields);
        out.writeOptionalWriteable(requestContext);
    }
}
