/*
 * Stands in the response tree for a task node whose result is reused, so it reports success
 * everywhere and serializes only a description of the node. Callers that walk a node's children
 * must skip it before calling getActionResponse, which throws. Its summary object carries a null
 * response and writes nothing.
 */
package io.siren.federate.core.planner.aqp.response;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Response of a cached task node in the execution tree.
 * It has no action response, never fails and always reports an OK status.
 */
class CachedTaskNodeResponse extends TaskNodeResponse {
    /**
     * Creates the node.
     *
     * @param node the task node.
     */
    CachedTaskNodeResponse(TaskNode node) {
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
        // Throws NotImplementedException rather than returning null, so callers must test for this
        // type first; the search summary in ResponseSummaries skips such children for this reason.
        throw new NotImplementedException("no ActionResponse for the CachedTaskNodeResponse");
    }

    @Override
    ResponseSummary getTaskResponse() {
        // Built anew on each call; its getResponse returns null and both rendering methods hand
        // back the builder unchanged, so no summary object is emitted for a cached node.
        return new ResponseSummary() {
            @Override
            public ActionResponse getResponse() {
                return null;
            }

            @Override
            public boolean isFailed() {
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
            public XContentBuilder toSummaryXContent(TaskNodeResponse actionNodeResponse, XContentBuilder builder, ToXContent.Params params) throws IOException {
                return builder;
            }

            @Override
            public RestStatus getRestStatus() {
                return RestStatus.OK;
            }

            @Override
            public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
                return builder;
            }
        };
    }

    @Override
    public boolean hasFailureInSubtree() {
        return false;
    }

    @Override
    public RestStatus getStatus2() {
        return RestStatus.OK;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // Writes an outer object holding a cached object with the simple class name of the wrapped
        // request, the relation's string form as physical_plan and the request's string form.
        builder.startObject();
        builder.startObject("cached");
        builder.field("type", getNode().getRequest().request().getClass().getSimpleName());
        builder.field("physical_plan", getNode().getRelation().toString());
        builder.field("request", getNode().getRequest().request().toString());
        builder.endObject();
        builder.endObject();
        return builder;
    }

}
