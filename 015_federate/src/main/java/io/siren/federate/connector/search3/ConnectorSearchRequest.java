/*
 * Describes a connector search to run on selected nodes: indices, optional types, a query, a
 * projection of physical fields, an output data id and a request context. Both constructors that
 * don't take a stream fix the task class to SearchTask. validate adds checks on the query, indices
 * and projection to the base checks. writeTo and the stream constructor exchange the fields in the
 * same order. The transport action turns this request into one ConnectorSearchNodeRequest per
 * node.
 */
package io.siren.federate.connector.search3;

import io.siren.federate.connector.search4.SearchTask;
import io.siren.federate.core.action.builder.OutputBuilder;
import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.action.task.FederateNodeTask;
import io.siren.federate.core.action.task.FederateNodesRequest;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.physical.PhysicalField;
import io.siren.federate.core.planner.physical.PhysicalFieldAdapter;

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

public class ConnectorSearchRequest
  extends FederateNodesRequest<ConnectorSearchRequest>
  implements OutputBuilder<ConnectorSearchRequest> {

  /**
   * Optional: it is written with a presence flag, so it may stay null.
   */
  private RequestContext requestContext;

  private String[] indices;
  /**
   * Starts as an empty array, so a request that never sets types can still be serialized and
   * printed.
   */
  private String[] types = Strings.EMPTY_ARRAY;

  private QueryBuilder query;
  /**
   * Set through setRewrittenQuery; when it is non-null, getQuery returns it instead of query.
   */
  private QueryBuilder rewrittenQuery;

  private PhysicalField[] projection;
  private DataId dataOutput;

  public ConnectorSearchRequest() {
    // No node ids are given here; the builder's setNodeId sets the target node later.
    super(Strings.EMPTY_ARRAY);
    super.setTaskClass(SearchTask.class);
  }

  /**
   * Targets the single given node.
   */
  public ConnectorSearchRequest(String nodeId) {
    super(nodeId);
    super.setTaskClass(SearchTask.class);
  }

  public ConnectorSearchRequest(StreamInput input) throws IOException {
    // Reads in the order writeTo writes: base fields, indices, types, optional output id, query,
    // projection, then the optional context.
    super(input);
    indices = input.readStringArray();
    types = input.readStringArray();
    dataOutput = (DataId) input.readOptionalNamedWriteable(DataId.class);
    query = input.readNamedWriteable(QueryBuilder.class);
    projection = input.readArray(PhysicalField::readFrom, PhysicalFieldAdapter[]::new);
    requestContext = input.readOptionalWriteable(RequestContext::new);
  }

  @Override
  public ActionRequestValidationException validate() {
    // Errors accumulate onto the base result, and null means the request is valid. For example, a
    // null query together with an empty projection array gives one exception carrying two
    // messages.
    ActionRequestValidationException validationException = super.validate();
    if (query == null) {
      validationException = ValidateActions.addValidationError("Query cannot be null", validationException);
    }
    if (indices == null) {
      validationException = ValidateActions.addValidationError("Indices cannot be null", validationException);
    }
    // The query and indices must be set, and the projection must be present and hold at least one
    // field; each case adds its own error.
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

  public ConnectorSearchRequest setIndices(String... indices) {
    this.indices = indices;
    return this;
  }

  public String[] getIndices() {
    return this.indices;
  }

  public ConnectorSearchRequest setTypes(String... types) {
    this.types = types;
    return this;
  }

  public String[] getTypes() {
    return this.types;
  }

  public ConnectorSearchRequest setQuery(QueryBuilder query) {
    this.query = query;
    return this;
  }

  /**
   * Returns the rewritten query if one was set, the original query otherwise.
   */
  public QueryBuilder getQuery() {
    return (this.rewrittenQuery == null) ? this.query : this.rewrittenQuery;
  }

  /**
   * Leaves query untouched; passing null makes getQuery return the original query again.
   */
  public void setRewrittenQuery(QueryBuilder rewrittenQueryBuilder) {
    this.rewrittenQuery = rewrittenQueryBuilder;
  }

  @Override
  public ConnectorSearchRequest setOutputDataId(DataId output) {
    this.dataOutput = output;
    return this;
  }

  @Override
  public DataId getOutputDataId() {
    return dataOutput;
  }

  public ConnectorSearchRequest setProjection(PhysicalField[] fields) {
    // The array is stored by reference, not copied.
    this.projection = fields;
    return this;
  }

  public PhysicalField[] getProjection() {
    return projection;
  }

  @Override
  public void writeTo(StreamOutput output) throws IOException {
    // The order must match the stream constructor.
    super.writeTo(output);
    output.writeStringArray(indices);
    output.writeStringArray(types);
    output.writeOptionalNamedWriteable(this.dataOutput);
    output.writeNamedWriteable(this.query);
    output.writeArray(projection);
    output.writeOptionalWriteable(requestContext);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ConnectorSearchRequest that = (ConnectorSearchRequest) o;
    // Compares task class, job id, indices, types and projection by array content, output id,
    // query and task settings; requestContext and rewrittenQuery take no part.
    return Objects.equals(getTaskClass(), that.getTaskClass()) &&
      Objects.equals(getJobId(), that.getJobId()) &&
      Arrays.equals(indices, that.indices) &&
      Arrays.equals(types, that.types) &&
      Objects.equals(dataOutput, that.dataOutput) &&
      Arrays.equals(projection, that.projection) &&
      Objects.equals(query, that.query) &&
      Objects.equals(getTaskSettings(), that.getTaskSettings())
      ;
  }

  @Override
  public int hashCode() {
    // Hashes the same fields that equals compares, with arrays hashed by content, so equal
    // requests hash alike.
    return Objects.hash(getTaskClass(),
      getJobId(),
      getOutputDataId(),
      query,
      Arrays.hashCode(getIndices()),
      Arrays.hashCode(getTypes()),
      Arrays.hashCode(getProjection()),
      getTaskSettings()
      );
  }

  @Override
  public String toString() {
    // Also used as the description of the task that createTask builds.
    return "ConnectorSearchTaskRequest{" +
      "jobId=" + getJobId() +
      ", taskType=" + this.getTaskClass().getSimpleName() +
      ", output_data_id=" + dataOutput +
      ", projection=" + Arrays.toString(projection) +
        ", settings=" +getTaskSettings().toString() +
      ", indices=" + Arrays.toString(indices) +
      ", types=" + Arrays.toString(types) +
      ", query=" + query.toString() +
      '}';
  }

  @Override
  public Task createTask(long id, String type, String action, TaskId parentTaskId, Map<String, String> headers) {
    return new FederateNodeTask(id, type, action, toString(), parentTaskId, headers);
  }

}
