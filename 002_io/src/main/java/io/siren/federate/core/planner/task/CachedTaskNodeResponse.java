/*
 * Response for a CachedTaskNode. It reports success with status 200 and no failures anywhere in
 * its tree, and its summary is empty. Its JSON form records what was skipped: the request type,
 * the physical plan and the request, all taken from the node. For a CachedTaskNode these are the
 * values of the wrapped node.
 */
package io.siren.federate.core.planner.task;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.rest.RestStatus;

class CachedTaskNodeResponse extends TaskNodeResponse {
    CachedTaskNodeResponse(final TaskNode node) {
        super(node);
    }

    @Override
    public boolean hasFailures() {
        return false;
    }

    @Override
    public List<Throwable> getFailures() {
        return Collections.emptyList();
    }

    @Override
    public ActionResponse getActionResponse() {
        // Calling this always throws. The summary from getResponse and the toXContent output are
        // the usable views of this response.
        throw new NotImplementedException("no ActionResponse for the CachedTaskNodeResponse");
    }

    @Override
    ResponseSummary getResponse() {
        // This summary holds a null response and writes no summary block, so a parent search
        // counts 0 tuples from this child.
        return new ResponseSummary() {

            @Override
            public ActionResponse getResponse() {
                return null;
            }

            @Override
            public boolean hasFailure() {
                return false;
            }

            @Override
            public List<Throwable> getFailures() {
                return Collections.emptyList();
            }

            @Override
            public boolean isTimedOut() {
                return false;
            }

            @Override
            public XContentBuilder writeSummary(final TaskNodeResponse actionNodeResponse, final XContentBuilder builder, final ToXContent.Params params) throws IOException {
                return builder;
            }

            @Override
            public RestStatus status() {
                return RestStatus.fromCode(200);
            }

            @Override
            public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params) throws IOException {
                return builder;
            }
        };
    }

    /**
     * Returns false without inspecting any children.
     */
    @Override
    public boolean hasFailuresInTree() {
        return false;
    }

    @Override
    public RestStatus status() {
        return RestStatus.fromCode(200);
    }

    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params) throws IOException {
        builder.startObject();

        builder.startObject("cached");
        // Requires the node to carry a request. The type is the simple class name of the
        // underlying request.
        builder.field("type", getNode().getRequest().request().getClass().getSimpleName());
        builder.field("physical_plan", getNode().getRelation().toString());
        builder.field("request", getNode().getRequest().request().toString());
        builder.endObject();

        builder.endObject();
        return builder;
    }
}
