/*
 * Fluent builder for a ConnectorSearchRequest. It starts from a request with no target nodes, and
 * each setter forwards to that request and returns the builder for chaining. It also exposes the
 * request itself as the JobIdBuilder and OutputBuilder, so shared code can set the job id and
 * output data id through those interfaces.
 */
package io.siren.federate.connector.search3;

import io.siren.federate.core.action.builder.JobIdBuilder;
import io.siren.federate.core.action.builder.JobIdSettable;
import io.siren.federate.core.action.builder.OutputBuilder;
import io.siren.federate.core.action.builder.OutputSettable;
import io.siren.federate.core.action.task.TaskSettings;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.physical.PhysicalField;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.index.query.QueryBuilder;

public class ConnectorSearchRequestBuilder extends ActionRequestBuilder<ConnectorSearchRequest, ConnectorSearchResponse>
  implements OutputSettable<ConnectorSearchRequestBuilder>, JobIdSettable {

  public ConnectorSearchRequestBuilder(ElasticsearchClient client, ConnectorSearchAction action) {
    // The request starts without node ids; setNodeId chooses the target node.
    super(client, action, new ConnectorSearchRequest());
  }

  public ConnectorSearchRequestBuilder setNodeId(String nodesId) {
    // Sets the request's target nodes to this single id.
    request.nodesIds(nodesId);
    return this;
  }

  @Override
  public ConnectorSearchRequestBuilder setOutputDataId(DataId output) {
    request.setOutputDataId(output);
    return this;
  }

  @Override
  public ConnectorSearchRequestBuilder setJobId(String jobId) {
    request.setJobId(jobId);
    return this;
  }

  public ConnectorSearchRequestBuilder setTaskSettings(TaskSettings settings) {
    request.setTaskSettings(settings);
    return this;
  }

  public ConnectorSearchRequestBuilder setProjection(PhysicalField... projectedFields) {
    // The varargs array is stored as the projection; calling with no fields gives an empty
    // projection, which validate rejects.
    request.setProjection(projectedFields);
    return this;
  }

  public ConnectorSearchRequestBuilder setQuery(QueryBuilder query) {
    request.setQuery(query);
    return this;
  }

  public ConnectorSearchRequestBuilder setTypes(String... types) {
    request.setTypes(types);
    return this;
  }

  public ConnectorSearchRequestBuilder setIndices(String... indices) {
    request.setIndices(indices);
    return this;
  }

  @Override
  public JobIdBuilder getJobIdBuilder() { return super.request(); }

  @Override
  public OutputBuilder getOutputBuilder() {
    return super.request();
  }

}
