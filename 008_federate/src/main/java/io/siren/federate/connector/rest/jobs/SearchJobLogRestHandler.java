/*
 * Serves GET /_siren/connector/jobs/_search as a deprecated route for searching job logs. Request
 * handling is inherited from SearchConfigDocumentRestHandler; this class only supplies the path,
 * the search-job-log action, the request parsing and the route list.
 */
package io.siren.federate.connector.rest.jobs;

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
public class SearchJobLogRestHandler extends SearchConfigDocumentRestHandler<SearchJobLogRequest, SearchJobLogResponse, SearchJobLogRequestBuilder> implements JobPaths {
    public static final String SEARCH_PATH = "_search";
    /**
     * Resolves to "/_siren/connector/jobs/_search".
     */
    public static final String SEARCH_JOB_LOG_PATH = JOBS_PATH.concat("/").concat(SEARCH_PATH);

    public SearchJobLogRestHandler(RestController controller) {
        // Hands the path and action to the generic search handler, which uses them to execute the
        // parsed request.
        super(SEARCH_JOB_LOG_PATH, controller, SearchJobLogAction.INSTANCE);
    }

    @Override
    protected SearchJobLogRequest parseRequest(RestRequest request) {
        return new SearchJobLogRequest(request);
    }

    @Override
    public List<RestHandler.Route> routes() {
        return Collections.singletonList(RestHandler.Route.builder(RestRequest.Method.GET, SEARCH_JOB_LOG_PATH)
                .deprecated("The Job API has been deprecated and is scheduled to be removed in next major release.",
                        RestApiVersion.current())
                .build());
    }

    @Override
    public String getName() {
        return "get_search_joblog";
    }
}
