/*
 * Fluent builder that fills a SearchJobRequest with a job id, an enabled flag, input data blocks
 * and a point in time. Every setter returns the builder so calls can be chained, and the search
 * source is created the first time it is needed.
 */
package io.siren.federate.core.search.context;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.ActionType;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.search.builder.PointInTimeBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;

import io.siren.federate.core.io.block.NamedWritableBlock;

public class SearchJobRequestBuilder
    extends ActionRequestBuilder<SearchJobRequest, SearchResponse> {

  public SearchJobRequestBuilder(ElasticsearchClient client, ActionType<SearchResponse> action) {
    super(client, action, new SearchJobRequest());
  }

  public SearchJobRequestBuilder(ElasticsearchClient client, ActionType<SearchResponse> action, SearchRequest sourceRequest) {
    super(client, action, new SearchJobRequest(sourceRequest));
  }

  public SearchJobRequestBuilder enableFlag() {
    request.setEnabled(true);
    return this;
  }


  /**
   * Creates and attaches an empty source when none exists, so callers can edit the returned
   * builder in place.
   */
  public SearchSourceBuilder getOrCreateSource() {
    if (request.source() == null) {
      request.source(new SearchSourceBuilder());
    }
    return request.source();
  }

  public SearchJobRequestBuilder withJobId(String jobId) {
    request.setJobId(jobId);
    return this;
  }

  public SearchJobRequestBuilder withPointInTime(String encodedId) {
    SearchSourceBuilder searchSourceBuilder = request.source();
    if (searchSourceBuilder == null) {
      searchSourceBuilder = new SearchSourceBuilder();
      request.source(searchSourceBuilder);
    }
    // Sets the point in time on the request's own source, creating that source first in the same
    // way getOrCreateSource does.
    searchSourceBuilder.pointInTimeBuilder(new PointInTimeBuilder(encodedId));
    return this;
  }

  public SearchJobRequestBuilder withInputDataIds(NamedWritableBlock[] inputDataIds) {
    request.setInputDataIds(inputDataIds);
    return this;
  }

  @Override
  public String toString() {
    // Calling toString attaches an empty source to a request that had none.
    return getOrCreateSource().toString();
  }
}
