/*
 * Stands in for a task node whose result is served from a cache. It reports no failures and an OK
 * status, and its inner report is empty. Its JSON output holds only the node's request type,
 * physical plan and request text.
 */
package io.siren.federate.core.planner.report;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

class CachedNodeReport extends TaskNodeResponse {

    CachedNodeReport(TaskNode node) {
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
        // Cached nodes carry no action response, so callers must rule out this class before
        // calling; the search summary in ReportFactory skips CachedNodeReport children before
        // making this call.
        throw new NotImplementedException("no ActionResponse for the CachedTaskNodeResponse");
    }

    @Override
    ActionReport getResponse() {
        // Each call returns a new report. Its response is null and its status is OK. Its
        // writeSummary and toXContent return the builder untouched, so a cached node adds nothing
        // to summaries.
        return new ActionReport() {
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
            public XContentBuilder writeSummary(TaskNodeResponse actionNodeResponse, XContentBuilder builder, ToXContent.Params params) throws IOException {
                return builder;
            }

            @Override
            public RestStatus getStatus() {
                return RestStatus.OK;
            }

            @Override
            public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
                return builder;
            }
        };
    }

    @Override
    public boolean hasFailuresInSubtree() {
        return false;
    }

    @Override
    public RestStatus getRestStatus() {
        return RestStatus.OK;
    }

    /**
     * Writes a complete object of the form {"cached": {type, physical_plan, request}}. Type is the
     * simple class name of the inner request, and the other two fields are toString output.
     */
    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {

        // print only the request and the plan of the cached node
        builder.startObject();
        builder.startObject("cached");
        builder.field("type", getTaskNode().getRequest().request().getClass().getSimpleName());
        builder.field("physical_plan", getTaskNode().getRel().toString());
        builder.field("request", getTaskNode().getRequest().request().toString());
        builder.endObject();
        builder.endObject();

        return builder;
    }
}
