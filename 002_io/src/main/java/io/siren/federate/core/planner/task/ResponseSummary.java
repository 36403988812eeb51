/*
 * A uniform view over a task's action response. It is used to decide failure and timeout, pick a
 * REST status, and render the response and its tuple-count summary as XContent.
 */
package io.siren.federate.core.planner.task;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

public interface ResponseSummary<R extends ActionResponse> extends ToXContentObject {

    public RestStatus status();

    public R getResponse();

    public boolean hasFailure();

    public List<Throwable> getFailures();

    public boolean isTimedOut();

    /**
     * Receives the TaskNodeResponse so that a summary can read the summaries of that response's
     * children.
     */
    public XContentBuilder writeSummary(TaskNodeResponse actionNodeResponse, XContentBuilder builder, ToXContent.Params params)
            throws IOException;

}
