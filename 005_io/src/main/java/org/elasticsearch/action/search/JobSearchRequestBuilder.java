package org.elasticsearch.action.search;

import io.siren.federate.core.io.data.DataId;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.search.builder.PointInTimeBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * Builds a {@link JobSearchRequest} via an {@link ActionRequestBuilder}.
 */
public class JobSearchRequestBuilder extends ActionRequestBuilder<JobSearchRequest, SearchResponse> {

  public JobSearchRequestBuilder(ElasticsearchClient client, SearchAction action) {
    super(client, action, new JobSearchRequest());
  }

  /**
   * Instantiate a new builder object, used to wrap the given SearchRequest.
   *
   * @param client the Elasticsearch client handle to use
   * @param action the action to execute
   * @param sourceRequest the search request to build on top of
   */
  public JobSearchRequestBuilder(ElasticsearchClient client, SearchAction action, SearchRequest sourceRequest) {
    super(client, action, new JobSearchRequest(sourceRequest));
  }

  /**
   * Enable the flag of the search request. In sync with {@link JobSearchRequest#enableFlag(boolean)}.
   *
   * @return this for builder chaining of additional methods
   */
  public JobSearchRequestBuilder enableFlag() {
    // The builder can only set the flag to true, never back to false.
    request.enableFlag(true);
    return this;
  }

  /**
   * Creates an empty source on first use, so later calls can change it in place.
   */
  public SearchSourceBuilder getOrCreateSource() {
    if (request.source() == null) {
      request.source(new SearchSourceBuilder());
    }
    return request.source();
  }

  /**
   * Set the id for the current job being queried.
   *
   * @param jobId the id of the job
   * @return this for builder chaining of additional methods
   */
  public JobSearchRequestBuilder setJobId(String jobId) {
    request.setJobId(jobId);
    return this;
  }

  public JobSearchRequestBuilder pointInTime(String encodedId) {
    SearchSourceBuilder searchSourceBuilder = request.source();
    // Same lazy creation as getOrCreateSource. Calling this again replaces any earlier point in
    // time.
    if (searchSourceBuilder == null) {
      searchSourceBuilder = new SearchSourceBuilder();
      request.source(searchSourceBuilder);
    }
    searchSourceBuilder.pointInTimeBuilder(new PointInTimeBuilder(encodedId));
    return this;
  }

  /**
   * Set the list of input data identifiers for the current job.
   *
   * @param inputDataIds the data ids whose stored segments have contributed to the current job
   * @return this for builder chaining of additional methods
   */
  public JobSearchRequestBuilder setInputDataIds(DataId[] inputDataIds) {
    request.setInputDataIds(inputDataIds);
    return this;
  }

  @Override
  public String toString() {
    // Printing the builder shows an empty source when none was set, without attaching one.
    SearchSourceBuilder source = request.source();
    return source != null ? source.toString() : new SearchSourceBuilder().toString();
  }
}
