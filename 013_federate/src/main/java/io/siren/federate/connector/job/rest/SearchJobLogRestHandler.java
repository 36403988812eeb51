/*
 * Exposes a deprecated REST endpoint that searches job log entries by reusing a generic
 * config-document search handler typed with the job-log request, response and builder classes. The
 * constructor gives the superclass the path, the controller and the action to run. parseRequest
 * turns each incoming REST request into a SearchJobLogRequest, and routes registers a single GET
 * route that carries a deprecation warning.
 */
package io.siren.federate.connector.job.rest;

import io.siren.federate.connector.action.job.searchjoblog.SearchJobLogAction;
import io.siren.federate.connector.action.job.searchjoblog.SearchJobLogRequest;
import io.siren.federate.connector.action.job.searchjoblog.SearchJobLogRequestBuilder;
import io.siren.federate.connector.action.job.searchjoblog.SearchJobLogResponse;
import io.siren.federate.connector.rest.configdocument.SearchConfigDocumentRestHandler;

import java.util.Collections;
import java.util.List;

import org.elasticsearch.core.RestApiVersion;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestHandler;
import org.elasticsearch.rest.RestRequest;

@Deprecated(since = "33.0")
public class SearchJobLogRestHandler
        extends SearchConfigDocumentRestHandler<SearchJobLogRequest, SearchJobLogResponse, SearchJobLogRequestBuilder>
        implements JobRoutes {

  public static final String SEARCH_SUFFIX = "_search";
  /**
   * Concatenating "/_siren/connector/jobs", "/" and "_search" gives
   * "/_siren/connector/jobs/_search".
   */
  public static final String SEARCH_JOB_LOG_PATH = JOBS_BASE_PATH.concat("/").concat(SEARCH_SUFFIX);

  /**
   * Constructor.
   * 
   * @param restController
   */
  public SearchJobLogRestHandler(RestController restController) {
    super(SEARCH_JOB_LOG_PATH, restController, SearchJobLogAction.INSTANCE);
  }

  @Override
  protected SearchJobLogRequest parseRequest(RestRequest request) {
    return new SearchJobLogRequest(request);
  }

  @Override
  public List<RestHandler.Route> routes() {
    // Only GET is registered, and its deprecation message is tied to the current REST API version.
    return Collections.singletonList(
        RestHandler.Route.builder(RestRequest.Method.GET, SEARCH_JOB_LOG_PATH)
            .deprecated("The Job API has been deprecated and is scheduled to be removed in next major release.",
                RestApiVersion.current())
            .build());
  }

  @Override
  public String getName() {
    return "get_search_joblog";
  }

}
