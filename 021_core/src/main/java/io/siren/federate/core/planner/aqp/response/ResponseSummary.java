/*
 * Gives task node responses one way to judge any action response: whether it failed or timed out,
 * and which REST status it maps to. It also renders the response's summary, which may draw on the
 * owning TaskNodeResponse and its children.
 */
package io.siren.federate.core.planner.aqp.response;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

public interface ResponseSummary<R extends ActionResponse> extends ToXContentObject {

    R getResponse();

    boolean isFailed();

    List<Throwable> getFailures();

    boolean isTimedOut();

    XContentBuilder toSummaryXContent(TaskNodeResponse taskNodeResponse, XContentBuilder builder, ToXContent.Params params) throws IOException;

    RestStatus getRestStatus();
}
