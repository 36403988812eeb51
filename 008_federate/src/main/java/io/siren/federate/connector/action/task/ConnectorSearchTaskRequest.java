/*
 * Describes a connector search sent to one or more nodes: the indices, the query, the projected
 * fields, an optional output data id and an optional request context. Callers fill it through
 * chained setters and may swap in a rewritten query. Each node then receives a
 * ConnectorSearchNodeRequest built from it. Only the original query crosses the wire in writeTo.
 * equals and hashCode compare the same fields and leave out the request context and the rewritten
 * query.
 */
package io.siren.federate.connector.action.task;

import io.siren.federate.connector.task.ConnectorTask;
import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.action.support.DataIoAware;
import io.siren.federate.core.action.task.FederateCancellableNodeTask;
import io.siren.federate.core.action.task.FederateNodesRequest;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.physical.AliasedField;
import io.siren.federate.core.planner.physical.ProjectField;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.tasks.TaskId;

public class ConnectorSearchTaskRequest extends FederateNodesRequest<ConnectorSearchTaskRequest> implements DataIoAware<ConnectorSearchTaskRequest> {

    private RequestContext requestContext;
    private String[] indices;
    private QueryBuilder query;
    /**
     * A local override of query. It is never serialized, so a deserialized request has it null
     * until it is set again.
     */
    private QueryBuilder rewrittenQuery;
    private DataId dataOutput;
    private ProjectField[] projection;

    /**
     * Passes an empty node id array to the base, while the one-argument form targets a single node
     * id. Both mark the task class as ConnectorTask.
     */
    public ConnectorSearchTaskRequest() {
        super(Strings.EMPTY_ARRAY);
        setTaskClass(ConnectorTask.class);
    }

    public ConnectorSearchTaskRequest(String nodeId) {
        super(nodeId);
        setTaskClass(ConnectorTask.class);
    }

    /**
     * The field order must mirror writeTo.
     */
    public ConnectorSearchTaskRequest(StreamInput in) throws IOException {
        super(in);
        indices = in.readStringArray();
        dataOutput = in.readOptionalNamedWriteable(DataId.class);
        query = in.readNamedWriteable(QueryBuilder.class);
        projection = in.readArray(ProjectField::readProjectField, AliasedField[]::new);
        requestContext = in.readOptionalWriteable(RequestContext::new);
    }

    @Override
    public ActionRequestValidationException validate() {
        // Starts from the base checks and appends to them. Example: a request with its query set,
        // indices null and a projection of length 0 yields two errors, one for the missing indices
        // and one for the empty projection.
        ActionRequestValidationException validationException = super.validate();
        if (query == null) {
            validationException = ValidateActions.addValidationError("Query cannot be null", validationException);
        }
        if (indices == null) {
            validationException = ValidateActions.addValidationError("Indices cannot be null", validationException);
        }
        if (projection == null) {
            validationException = ValidateActions.addValidationError("Projection cannot be null", validationException);
        } else if (projection.length == 0) {
            validationException = ValidateActions.addValidationError("Projection requires at least one field", validationException);
        }
        return validationException;
    }

    public RequestContext getRequestContext() {
        return requestContext;
    }

    public void setRequestContext(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    public ConnectorSearchTaskRequest indices(String... indices) {
        this.indices = indices;
        return this;
    }

    public String[] getIndices() {
        return indices;
    }

    public ConnectorSearchTaskRequest query(QueryBuilder query) {
        this.query = query;
        return this;
    }

    public QueryBuilder getQuery() {
        // Once set, a rewritten query takes precedence; setting it back to null brings back the
        // original.
        return rewrittenQuery == null ? query : rewrittenQuery;
    }

    public void setRewrittenQuery(QueryBuilder rewrittenQueryBuilder) {
        this.rewrittenQuery = rewrittenQueryBuilder;
    }

    @Override
    public ConnectorSearchTaskRequest setDataOutput(DataId dataOutput) {
        this.dataOutput = dataOutput;
        return this;
    }

    @Override
    public DataId getDataOutput() {
        return dataOutput;
    }

    public ConnectorSearchTaskRequest projection(ProjectField[] fields) {
        this.projection = fields;
        return this;
    }

    public ProjectField[] getProjection() {
        return projection;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeStringArray(indices);
        out.writeOptionalNamedWriteable(dataOutput);
        // Writes the original query, not the result of getQuery, so a rewritten query does not
        // travel with this request; the node request copies the rewritten one instead.
        out.writeNamedWriteable(query);
        out.writeArray(projection);
        out.writeOptionalWriteable(requestContext);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConnectorSearchTaskRequest that = (ConnectorSearchTaskRequest) o;
        // Arrays are compared by content. Two requests that differ only in request context or
        // rewritten query are equal.
        return Objects.equals(getTaskClass(), that.getTaskClass()) &&
                Objects.equals(getJobId(), that.getJobId()) &&
                Arrays.equals(this.indices, that.indices) &&
                Objects.equals(this.dataOutput, that.dataOutput) &&
                Arrays.equals(projection, that.projection) &&
                Objects.equals(query, that.query) &&
                Objects.equals(getTaskSettings(), that.getTaskSettings());
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares and uses content hashes for the arrays, so
        // equal requests produce equal hashes.
        return Objects.hash(
                getTaskClass(),
                getJobId(),
                getDataOutput(),
                query,
                Arrays.hashCode(getIndices()),
                Arrays.hashCode(getProjection()),
                getTaskSettings());
    }

    @Override
    public String toString() {
        // Also serves as the task description in createTask. It calls toString on the query and on
        // the task settings, so both must be non-null.
        return "ConnectorSearchTaskRequest{" +
                "jobId=" + getJobId() +
                ", taskType=" + getTaskClass().getSimpleName() +
                ", output_data_id=" + dataOutput +
                ", projection=" + Arrays.toString(projection) +
                ", settings=" + getTaskSettings().toString() +
                ", indices=" + Arrays.toString(indices) +
                ", query=" + query.toString() +
                '}';
    }

    @Override
    public Task createTask(long id, String type, String action, TaskId parentTaskId,
                           Map<String, String> headers) {
        return new FederateCancellableNodeTask(id, type, action, toString(), parentTaskId, headers);
    }
}
