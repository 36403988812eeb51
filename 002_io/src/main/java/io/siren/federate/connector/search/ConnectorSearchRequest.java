/*
 * Describes a connector search to run on chosen nodes: the target indices and types, a query, the
 * fields to project, where the output data goes, and a federate context. Both constructors fix the
 * task class to SearchJob, and equals, hashCode and toString all read that task class. validate
 * checks the fields a search needs. A rewritten query can replace the original for getQuery
 * without being serialized or compared. ConnectorSearchNodeRequest copies everything through the
 * getters.
 */
package io.siren.federate.connector.search;

import io.siren.federate.core.action.context.FederateContext;
import io.siren.federate.core.action.request.OutputDataRequest;
import io.siren.federate.core.data.DataId;
import io.siren.federate.core.action.task.FederateCancellableTask;
import io.siren.federate.core.task.TaskNodesRequest;
import io.siren.federate.core.vector.read.VectorMetadata;
import io.siren.federate.connector.search2.SearchJob;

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
        extends TaskNodesRequest<ConnectorSearchRequest>
        implements OutputDataRequest<ConnectorSearchRequest> {

  //context
  private FederateContext federateContext;

  //search specific content
  private String[] indices;
  /**
   * Defaults to an empty array rather than null, so a request built without setTypes carries an
   * empty type list. validate does not check this field.
   */
  private String[] types = Strings.EMPTY_ARRAY;

  private QueryBuilder query;

  // this is a transient field that carries the rewritten query
  private QueryBuilder rewrittenQuery;

  //output
  private DataId outputDataId;
  private VectorMetadata[] projectedFields;

  /**
   * Starts with no node ids. The builder's setNodeId replaces them with a single id.
   */
  public ConnectorSearchRequest() {

    super(Strings.EMPTY_ARRAY);
    setTaskClass(SearchJob.class);
  }

  public ConnectorSearchRequest(String nodeId) {

    super(nodeId);
    setTaskClass(SearchJob.class);
  }

  /**
   * A query, indices and at least one projected field are required; null or empty projection is
   * rejected separately.
   */
  @Override
  public ActionRequestValidationException validate() {

    // Begins with the base class's errors and appends one message per failed check, so every
    // problem is reported together. The result stays null only when the base class and all three
    // checks pass.
    ActionRequestValidationException validationException = super.validate();
    if (query == null) {
      validationException = ValidateActions.addValidationError(
              "Query cannot be null",
              validationException);
    }
    if (indices == null) {
      validationException = ValidateActions.addValidationError(
              "Indices cannot be null",
              validationException);
    }
    if (projectedFields == null) {
      validationException = ValidateActions.addValidationError(
              "Projection cannot be null",
              validationException);
    } else if (projectedFields.length == 0) {
      validationException = ValidateActions.addValidationError(
              "Projection requires at least one field",
              validationException);
    }
    return validationException;
  }

  public FederateContext getFederateContext() {

    return federateContext;
  }

  public void setFederateContext(FederateContext federateContext) {

    this.federateContext = federateContext;
  }

  /**
   * Keeps the caller's array as it is, so later changes to that array show through. Calling with
   * no arguments gives an empty array, which validate accepts.
   */
  public ConnectorSearchRequest setIndices(String... indices) {

    this.indices = indices;
    return this;
  }

  public String[] getIndices() {

    return indices;
  }

  public ConnectorSearchRequest setTypes(String... types) {

    this.types = types;
    return this;
  }

  public String[] getTypes() {

    return types;
  }

  public ConnectorSearchRequest setQuery(QueryBuilder query) {

    this.query = query;
    return this;
  }

  public QueryBuilder getQuery() {

    // This is the getter ConnectorSearchNodeRequest copies from, so after setRewrittenQuery(r)
    // with a non-null r, nodes run r while equals, hashCode and toString still use the original.
    return rewrittenQuery == null ? query : rewrittenQuery;
  }

  /**
   * Passing null makes getQuery fall back to the original query.
   */
  public void setRewrittenQuery(QueryBuilder rewrittenQueryBuilder) {

    rewrittenQuery = rewrittenQueryBuilder;
  }

  @Override
  public ConnectorSearchRequest setOutputDataId(DataId dataOutput) {

    this.outputDataId = dataOutput;
    return this;
  }

  @Override
  public DataId getOutputDataId() {

    return outputDataId;
  }

  public ConnectorSearchRequest setProjectedFields(VectorMetadata... fields) {

    this.projectedFields = fields;
    return this;
  }

  public VectorMetadata[] getProjectedFields() {

    return projectedFields;
  }

  @Override
  public void readFrom(StreamInput in)
          throws IOException {

    // Mirrors writeTo field by field. Because the rewritten query is not on the wire, a
    // deserialized request's getQuery returns the original query.
    super.readFrom(in);
    indices = in.readStringArray();
    types = in.readStringArray();
    outputDataId = DataId.readNullableDataId(in);
    query = in.readNamedWriteable(QueryBuilder.class);
    projectedFields = in.readArray(VectorMetadata::new, VectorMetadata[]::new);
    federateContext = in.readOptionalWriteable(FederateContext::new);
  }

  @Override
  public void writeTo(StreamOutput out)
          throws IOException {

    super.writeTo(out);
    out.writeStringArray(indices);
    out.writeStringArray(types);
    DataId.writeNullableDataId(out, outputDataId);
    // Writes the original query field, never the rewritten one.
    out.writeNamedWriteable(query);
    out.writeArray(projectedFields);
    out.writeOptionalWriteable(federateContext);
  }

  @Override
  public boolean equals(Object o) {

    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ConnectorSearchRequest that = (ConnectorSearchRequest) o;
    // The federate context is left out of this comparison and out of hashCode. The task class, job
    // id and collector settings come from the base class.
    return Objects.equals(getTaskClass(), that.getTaskClass()) && Objects.equals(getJobId(), that.getJobId()) &&
            Arrays.equals(indices, that.indices) &&
            Arrays.equals(types, that.types) && Objects.equals(outputDataId, that.outputDataId) &&
            Arrays.equals(projectedFields, that.projectedFields) && Objects.equals(query, that.query) &&
            Objects.equals(getCollectorSettings(), that.getCollectorSettings());
  }

  @Override
  public int hashCode() {

    // The hash uses the original query and ignores the rewritten one, as equals does.
    return Objects.hash(getTaskClass(), getJobId(), getOutputDataId(), query,
            Arrays.hashCode(getIndices()), Arrays.hashCode(getTypes()), Arrays.hashCode(getProjectedFields()),
            getCollectorSettings());
  }

  @Override
  public String toString() {

    // createTask uses this string as the task description, so the description shows the original
    // query even when a rewritten one is set.
    return "ConnectorSearchTaskRequest{" + "jobId=" + getJobId() +
            ", taskType=" + getTaskClass().getSimpleName() +
            ", output_data_id=" + outputDataId +
            ", projection=" + Arrays.toString(projectedFields) +
            ", collector=" + getCollectorSettings().toString() +
            ", indices=" + Arrays.toString(indices) +
            ", types=" + Arrays.toString(types) +
            ", query=" + query.toString() + '}';
  }

  @Override
  public Task createTask(long id, String type, String action, TaskId parentTaskId,
          Map<String, String> headers) {

    // Built the same way as in ConnectorSearchNodeRequest, so the task type is the same on the
    // coordinating side and on each node.
    return new FederateCancellableTask(id, type, action, toString(), parentTaskId, headers);
  }
}
