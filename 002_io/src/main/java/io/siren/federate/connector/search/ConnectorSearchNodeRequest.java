/*
 * Carries one node's share of a connector search: the constructor copies every field from a
 * ConnectorSearchRequest, and the job id and collector settings come through the base class. The
 * request then travels over the transport layer through writeTo and readFrom. On the receiving
 * node, createSearchTask turns it into a SearchJob. createTask gives the transport action the
 * cancellable task it later casts and attaches that job to.
 */
package io.siren.federate.connector.search;

import io.siren.federate.connector.search2.SearchJob;
import io.siren.federate.core.action.context.FederateContext;
import io.siren.federate.core.action.task.FederateCancellableTask;
import io.siren.federate.core.task.TaskNodesRequest;
import io.siren.federate.core.data.DataId;
import io.siren.federate.core.vector.read.VectorMetadata;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.tasks.TaskId;

public class ConnectorSearchNodeRequest extends TaskNodesRequest.TaskNodeRequest {

  //context
  private FederateContext federateContext;

  //search specific content
  private String[] indices;
  private String[] types;

  private QueryBuilder query;

  //output
  private DataId outputDataId;
  private VectorMetadata[] projectedFields;

  /**
   * The transport action passes this no-argument constructor as the node request factory, and
   * readFrom then fills the fields.
   */
  public ConnectorSearchNodeRequest() {

  }

  public ConnectorSearchNodeRequest(ConnectorSearchRequest request) {

    super(request);
    indices = request.getIndices();
    types = request.getTypes();
    outputDataId = request.getOutputDataId();
    // getQuery on the parent returns the rewritten query when one was set, so nodes receive the
    // rewritten form and never see the original.
    query = request.getQuery();
    projectedFields = request.getProjectedFields();
    federateContext = request.getFederateContext();
  }

  public String[] getIndices() {

    return indices;
  }

  public String[] getTypes() {

    return types;
  }

  public DataId getOutputDataId() {

    return outputDataId;
  }

  public QueryBuilder getQuery() {

    return query;
  }

  public VectorMetadata[] getProjectedFields() {

    return projectedFields;
  }

  /**
   * Builds a new SearchJob on each call, keyed by the inherited job id. It passes on the same
   * array and query references this request holds.
   */
  public SearchJob createSearchTask() {

    SearchJob task = new SearchJob(getJobId());

    task.setOutputDataId(getOutputDataId());

    //collector
    task.setCollectorSettings(getCollectorSettings());

    //projection
    task.setProjectedFields(projectedFields);

    // set the properties
    task.setIndices(indices);
    task.setTypes(types);
    task.setQuery(query);
    task.setFederateContext(federateContext);

    return task;
  }

  @Override
  public Task createTask(long id, String type, String action, TaskId parentTaskId,
          Map<String, String> headers) {

    // TransportConnectorSearchAction casts the node task to FederateCancellableTask before
    // attaching the SearchJob, so this return type must stay. The description text comes from
    // toString.
    return new FederateCancellableTask(id, type, action, toString(), parentTaskId, headers);
  }

  @Override
  public void readFrom(StreamInput in)
          throws IOException {

    // Fields must be read in exactly the order writeTo writes them. Only the output data id and
    // the federate context use a nullable encoding.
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
    // The parent request's validate rejects a null query, null indices and a null projection
    // before these values are copied here.
    out.writeStringArray(indices);
    out.writeStringArray(types);
    DataId.writeNullableDataId(out, outputDataId);
    out.writeNamedWriteable(query);
    out.writeArray(projectedFields);
    out.writeOptionalWriteable(federateContext);
  }
}
