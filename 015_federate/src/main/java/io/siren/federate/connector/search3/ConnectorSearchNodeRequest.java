/*
 * Carries a connector search to one node. The first constructor copies the indices, output data
 * id, query, projection and request context from a ConnectorSearchRequest. The stream constructor
 * and writeTo move the same fields over the wire in matching order. On the receiving node,
 * createSearchTask turns these fields into a SearchTask, adding the job id and task settings held
 * by the base node request.
 */
package io.siren.federate.connector.search3;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.action.task.FederateNodeTask;
import io.siren.federate.core.action.task.FederateNodesRequest;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.physical.PhysicalField;
import io.siren.federate.core.planner.physical.PhysicalFieldAdapter;
import io.siren.federate.connector.search4.SearchTask;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.tasks.TaskId;

public class ConnectorSearchNodeRequest extends FederateNodesRequest.NodeRequest {

  private final String[] indices;
  private final DataId dataOutput;
  private final PhysicalField[] projection;
  private final QueryBuilder query;
  private final RequestContext requestContext;

  public ConnectorSearchNodeRequest(final ConnectorSearchRequest request) {
    super(request);
    this.indices = request.getIndices();
    this.dataOutput = request.getOutputDataId();
    // The request's getQuery returns the rewritten query when one was set, so the node receives
    // the rewritten form rather than the original.
    this.query = request.getQuery();
    this.projection = request.getProjection();
    this.requestContext = request.getRequestContext();
  }


  public ConnectorSearchNodeRequest(StreamInput input) throws IOException {
    // Fields must be read in exactly the order writeTo writes them, after the base class fields;
    // reordering either side breaks deserialization of everything that follows.
    super(input);
    this.indices = input.readStringArray();
    this.dataOutput = (DataId) input.readOptionalNamedWriteable(DataId.class);
    this.query = input.readNamedWriteable(QueryBuilder.class);
    // Each element is read with PhysicalField.readFrom into an array whose runtime type is
    // PhysicalFieldAdapter[].
    this.projection = input.readArray(PhysicalField::readFrom,
        PhysicalFieldAdapter[]::new);
    this.requestContext = input.readOptionalWriteable(RequestContext::new);
  }

  public String[] getIndices() {
    return indices;
  }

  public DataId getOutputDataId() {
    return dataOutput;
  }

  public QueryBuilder getQuery() {
    return query;
  }

  public PhysicalField[] getProjection() {
    return projection;
  }

  /**
   * Builds a new task on each call; the transport action calls this once per node operation and
   * releases the task when done.
   */
  public SearchTask createSearchTask() {
    SearchTask task = new SearchTask(super.getJobId());
    task.setOutputDataId(getOutputDataId());
    task.setTaskSettings(getTaskSettings());
    task.setProjectedFields(projection);
    task.setIndices(indices);
    task.setQuery(query);
    task.setRequestContext(requestContext);
    return task;
  }

  @Override
  public Task createTask(long id, String type, String action, TaskId parentTaskId, Map<String, String> headers) {
    // The task description is this request's toString.
    return new FederateNodeTask(id, type, action, toString(), parentTaskId, headers);
  }

  @Override
  public void writeTo(StreamOutput output) throws IOException {
    super.writeTo(output);
    output.writeStringArray(this.indices);
    output.writeOptionalNamedWriteable(this.dataOutput);
    output.writeNamedWriteable(this.query);
    output.writeArray(this.projection);
    output.writeOptionalWriteable(requestContext);
  }

}
