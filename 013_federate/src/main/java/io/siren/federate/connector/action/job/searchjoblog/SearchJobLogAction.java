/*
 * Declares the singleton action type, keyed by its action name, for searching stored job log
 * documents and answered with a SearchJobLogResponse.
 */
package io.siren.federate.connector.action.job.searchjoblog;

import org.elasticsearch.action.ActionType;

public class SearchJobLogAction extends ActionType<SearchJobLogResponse> {
    public static final SearchJobLogAction INSTANCE = new SearchJobLogAction();
    public static final String ACTION_NAME = "cluster:admin/federate/connector/jobs/log/search";

    private SearchJobLogAction() {
        super(ACTION_NAME);
    }
}
