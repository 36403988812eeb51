/*
 * Registers a deprecated GET search endpoint over job log entries. It builds on SearchRestHandler,
 * passing it the path and the JobLogSearchAction instance. It supplies the request factory, route
 * and handler name that the base class uses.
 */
package io.siren.federate.connector.rest.job;

import io.siren.federate.connector.jobs.log.JobLogSearchAction;
import io.siren.federate.connector.action.job.searchjoblog.SearchJobLogRequest;
import io.siren.federate.connector.jobs.log.JobLogsResponse;
import io.siren.federate.connector.jobs.log.JobLogsSearchRequestBuilder;
import io.siren.federate.connector.rest.SearchRestHandler;

import java.util.Collections;
import java.util.List;

import org.elasticsearch.core.RestApiVersion;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;

/**
 * Retrieve a bunch of log entries.
 *
 * @deprecated This class will be removed in next major release.
 */
@Deprecated(since = "33.0")
public class GetJobLogSearchAction
    extends SearchRestHandler<SearchJobLogRequest, JobLogsResponse, JobLogsSearchRequestBuilder>
    implements JobPaths {
  public static final String SEARCH_SEGMENT = "_search";
  /**
   * The shared jobs path followed by /_search.
   */
  public static final String SEARCH_PATH = JOBS_PATH.concat("/").concat(SEARCH_SEGMENT);

  public GetJobLogSearchAction(RestController controller) {
    // Hands the path, the controller and the transport action to run to the generic search
    // handler.
    super(SEARCH_PATH, controller, JobLogSearchAction.INSTANCE);
  }

  @Override
  protected SearchJobLogRequest createRequest(RestRequest request) {
    // The whole REST request is handed over, so parameter parsing happens in SearchJobLogRequest.
    return new SearchJobLogRequest(request);
  }

  @Override
  public List<Route> routes() {
    // Only GET is routed, and it is marked deprecated for the current REST API version.
    return Collections.singletonList(
      Route.builder(RestRequest.Method.GET, SEARCH_PATH)
        .deprecated("The Job API has been deprecated and is scheduled to be removed in next major release.",
            RestApiVersion.current())
        .build()
    );
  }

  @Override
  public String getName() {
    // Handler name that the REST layer reports for this endpoint.
    return "get_search_joblog";
  }
}
