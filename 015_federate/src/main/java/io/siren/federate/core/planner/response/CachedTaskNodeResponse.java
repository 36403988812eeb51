/*
 * Supplies a NodeResponse for a task node that has no action response. It never reports failures,
 * always reports status OK, and its StageResult holds a null response and writes nothing. Its own
 * toXContent instead describes the node's request type, physical plan and request inside a
 * "cached" object. The search summary in ResponseAdapterFactory skips these responses, because
 * getActionResponse throws here.
 */
package io.siren.federate.core.planner.response;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

class CachedTaskNodeResponse extends NodeResponse {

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
        // Throws instead of returning null, so any caller that walks child responses, as the
        // search summary does, must check for this type first.
        throw new NotImplementedException("no ActionResponse for the CachedTaskNodeResponse");
    }

    @Override
    StageResult getResponse() {
        // A new, stateless result is built on each call. Its writeSummary and toXContent return
        // the builder untouched, so it adds no fields to the output.
        return new StageResult() {
            @Override
            public ActionResponse getResponse() {
                return null;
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
            public boolean isTimedOut() {
                return false;
            }

            @Override
            public XContentBuilder writeSummary(NodeResponse actionNodeResponse, XContentBuilder builder, ToXContent.Params params) throws IOException {
                return builder;
            }

            @Override
            public RestStatus status() {
                return RestStatus.OK;
            }

            @Override
            public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
                return builder;
            }
        };
    }

    @Override
    public boolean hasFailure() {
        return false;
    }

    @Override
    public RestStatus status() {
        return RestStatus.OK;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.startObject("cached");
        // The node's request builder must be set, because TaskNode.getRequest returns null until
        // setRequest is called. The request() call builds the request so its class name and text
        // can be read.
        builder.field("type", getNode().getRequest().request().getClass().getSimpleName());
        builder.field("physical_plan", getNode().getRelation().toString());
        builder.field("request", getNode().getRequest().request().toString());
        builder.endObject();
        builder.endObject();
        return builder;
    }
}
