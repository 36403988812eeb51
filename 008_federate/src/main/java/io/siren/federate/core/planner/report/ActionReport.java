/*
 * Defines the single view that the report code takes of an action response: the wrapped response,
 * whether it failed or timed out, the causes of its failures, its REST status, and JSON output
 * through ToXContentObject plus a per-node summary writer.
 */
package io.siren.federate.core.planner.report;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

public interface ActionReport<R extends ActionResponse> extends ToXContentObject {


    R getResponse();

    boolean isFailed();

    List<Throwable> getFailures();

    boolean isTimedOut();

    XContentBuilder writeSummary(TaskNodeResponse actionNodeResponse, XContentBuilder builder, ToXContent.Params params) throws IOException;

    RestStatus getStatus();
}
