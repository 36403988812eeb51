/*
 * Fluent builder that wraps a new ConnectorSearchRequest and forwards each setter to it, returning
 * itself for chaining. It also implements JobIdAware and OutputDataRequestBuilder. Through these,
 * generic code can set a job id or reach the output data request without knowing the concrete
 * type. Those accessors return the wrapped request itself, so any change made through them changes
 * what the builder sends.
 */
package io.siren.federate.connector.search;

import io.siren.federate.core.request.JobIdBuilder;
import io.siren.federate.core.request.JobIdAware;
import io.siren.federate.core.action.request.OutputDataRequest;
import io.siren.federate.core.action.request.OutputDataRequestBuilder;
import io.siren.federate.core.action.task.CollectorSettings;
import io.siren.federate.core.data.DataId;
import io.siren.federate.core.vector.read.VectorMetadata;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.index.query.QueryBuilder;

public class ConnectorSearchRequestBuilder
        extends ActionRequestBuilder<ConnectorSearchRequest, ConnectorSearchResponse>
        implements OutputDataRequestBuilder<ConnectorSearchRequestBuilder>,
        JobIdAware {

  public ConnectorSearchRequestBuilder(ElasticsearchClient client,
          ConnectorSearchAction action) {

    super(client, action, new ConnectorSearchRequest());
  }

  public ConnectorSearchRequestBuilder setNodeId(String nodeId) {

    // Replaces any earlier node ids with exactly one, so each call targets a single node. A second
    // call drops the first id.
    request.nodesIds(new String[]{nodeId});
    return this;
  }

  @Override
  public ConnectorSearchRequestBuilder setOutputDataId(DataId outputDataId) {

    request.setOutputDataId(outputDataId);
    return this;
  }

  public ConnectorSearchRequestBuilder setJobId(String jobId) {

    request.setJobId(jobId);
    return this;
  }

  public ConnectorSearchRequestBuilder setCollectorSettings(CollectorSettings collectorSettings) {

    request.setCollectorSettings(collectorSettings);
    return this;
  }

  public ConnectorSearchRequestBuilder setProjectedFields(VectorMetadata... projectedFields) {

    request.setProjectedFields(projectedFields);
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

  /**
   * Delegates to setJobId and returns this same builder, seen through the JobIdAware interface.
   */
  @Override
  public JobIdAware withJobId(String jobId) {

    return setJobId(jobId);
  }

  @Override
  public JobIdBuilder<?> getJobIdBuilder() {

    // The request implements JobIdBuilder, so the cast hands out the same instance the builder
    // will send rather than a copy.
    return (ConnectorSearchRequest) super.request();
  }

  @Override
  public OutputDataRequest getOutputDataRequest() {

    // Returns the same wrapped request again, as the output data view used by
    // OutputDataRequestBuilder.
    return (ConnectorSearchRequest) super.request();
  }

}
