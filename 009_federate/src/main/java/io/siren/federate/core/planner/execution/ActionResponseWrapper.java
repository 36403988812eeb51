/*
 * Gives one view over the different response types an ActionNode can receive: status, failures,
 * timeout, and a summary block that ActionNodeResponse uses to validate and serialize the tree.
 */
package io.siren.federate.core.planner.execution;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

public interface ActionResponseWrapper<R extends ActionResponse> extends ToXContentObject {

    RestStatus status();

    R getResponse();

    boolean hasFailures();

    List<Throwable> getFailures();

    boolean isTimedOut();

    XContentBuilder writeSummary(ActionNodeResponse actionNodeResponse, XContentBuilder builder, ToXContent.Params params) throws IOException;

}
