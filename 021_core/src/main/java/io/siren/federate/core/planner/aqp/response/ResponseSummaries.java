/*
 * Turns each supported action response into a ResponseSummary through one shared singleton. The
 * summary answers failure, timeout and status questions and renders a summary object. summarize
 * picks a per-type anonymous subclass of BaseSummary by runtime type. Each subclass reads its
 * response directly on every call, so results reflect the response as it is then. Unsupported
 * types raise PlannerException.
 */
package io.siren.federate.core.planner.aqp.response;

import io.siren.federate.core.action.prefilter.PrefilterResponse;
import io.siren.federate.core.action.task.TaskBroadcastResponse;
import io.siren.federate.core.action.task.TaskMetricsProvider;
import io.siren.federate.core.action.task.TaskNodesResponse;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.support.ExceptionHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.arrow.memory.OutOfMemoryException;
import org.elasticsearch.ExceptionsHelper;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.ShardSearchFailure;
import org.elasticsearch.action.support.DefaultShardOperationFailedException;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.xcontent.ChunkedToXContent;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;

public class ResponseSummaries {

    private static final ResponseSummaries INSTANCE = new ResponseSummaries();

    private ResponseSummaries() {

    }

    public static ResponseSummaries getInstance() {
        return INSTANCE;
    }

    /**
     * Tests types in a fixed order and returns the first match; a null response passes no test and
     * fails with a NullPointerException at rsp.getClass().
     */
    public ResponseSummary summarize(final ActionResponse rsp) {
        if (rsp instanceof TaskBroadcastResponse) {
            return summarizeTaskResponse((TaskBroadcastResponse) rsp);
        }

        if (rsp instanceof TaskNodesResponse) {
            return summarizeTaskGroupResponse((TaskNodesResponse) rsp);
        }
        if (rsp instanceof SearchResponse) {
            return summarizeSearchResponse((SearchResponse) rsp);
        }

        if (rsp instanceof PrefilterResponse) {
            return summarizePrefilterResponse((PrefilterResponse) rsp);
        }

        throw new PlannerException("Invalid action response received: {}", rsp.getClass().getSimpleName());
    }

    /**
     * Every method reads the wrapped response on each call, so the summary holds no copied counts.
     */
    private ResponseSummary<TaskBroadcastResponse> summarizeTaskResponse(TaskBroadcastResponse rsp) {
        return new BaseSummary<>(rsp) {
            @Override
            public boolean isFailed() {
                // With no shard failures the response counts as failed only when shards existed
                // and none succeeded; for example 0 of 3 successful is failed, while 0 of 0 is
                // not.
                if (rsp.getShardFailures().length == 0) {
                    return rsp.getSuccessfulShards() == 0 && rsp.getTotalShards() > 0;
                }

                // Any shard failure caused by an Arrow OutOfMemoryException or a cancellation
                // fails the whole response, even if other shards succeeded; other causes fall back
                // to the zero-success rule below.
                for (DefaultShardOperationFailedException failure : rsp.getShardFailures()) {
                    Throwable cause = failure.getCause();
                    if (cause instanceof OutOfMemoryException || ExceptionHelper.isCancellation(cause)) {
                        return true;
                    }
                }
                return rsp.getSuccessfulShards() == 0 && rsp.getTotalShards() > 0;
            }

            @Override
            public List<Throwable> getFailures() {
                List<Throwable> failures = new ArrayList<>();
                for (DefaultShardOperationFailedException e : rsp.getShardFailures()) {
                    // Collects the cause of each shard failure in the response's order; an empty
                    // failure array yields an empty list.
                    failures.add(e.getCause());
                }
                return failures;
            }

            @Override
            public boolean isTimedOut() {
                // Cancellation of the broadcast is reported as a timeout.
                return rsp.isCancelled();
            }

            @Override
            public XContentBuilder toSummaryXContent(TaskNodeResponse taskNodeResponse, XContentBuilder builder, ToXContent.Params params) throws IOException {
                // Writes the response's own metric getters into a summary object; the size fields
                // use humanReadableField, which writes the raw byte count under the _bytes key and
                // adds the formatted form only when the builder is human-readable.
                builder.startObject("summary");
                builder.field("data_out_count", rsp.getBytesRead());
                builder.humanReadableField("data_out_size_bytes", "data_out_size", ByteSizeValue.ofBytes(rsp.getDocumentCount()));
                builder.field("data_in_count", rsp.getTookNanos());
                builder.humanReadableField("data_in_size_bytes", "data_in_size", ByteSizeValue.ofBytes(rsp.getSearchCount()));
                builder.endObject();
                return builder;
            }

            @Override
            public RestStatus getRestStatus() {
                // Uses the Elasticsearch rule that derives a status from the successful and total
                // shard counts and the shard failures.
                return RestStatus.status(rsp.getSuccessfulShards(), rsp.getTotalShards(), rsp.getShardFailures());
            }

            @Override
            public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
                return rsp.toXContent(builder, params);
            }
        };
    }

    private ResponseSummary<TaskNodesResponse<? extends TaskNodesResponse.TaskNodeResponse>> summarizeTaskGroupResponse(TaskNodesResponse<? extends TaskNodesResponse.TaskNodeResponse> rsp) {
        return new BaseSummary<>(rsp) {
            @Override
            public boolean isFailed() {
                // A node-level failure, or a response with no node results at all, marks the group
                // as failed.
                if (rsp.hasFailures()) {
                    return true;
                }
                return rsp.getNodes().isEmpty();
            }

            @Override
            public List<Throwable> getFailures() {
                List<Throwable> failures = new ArrayList<>();
                for (FailedNodeException e : rsp.failures()) {
                    failures.add(e.getCause());
                }
                return failures;
            }

            @Override
            public boolean isTimedOut() {
                return rsp.isCancelled();
            }

            @Override
            public RestStatus getRestStatus() {
                if (!rsp.hasFailures()) {
                    // Without failures, an empty node list maps to SERVICE_UNAVAILABLE, matching
                    // the failed state that isFailed reports for it.
                    if (rsp.getNodes().isEmpty()) {
                        return RestStatus.SERVICE_UNAVAILABLE;
                    }
                    return RestStatus.OK;
                }
                RestStatus status = RestStatus.OK;
                if (rsp.hasFailures()) {
                    // Keeps the highest status among node failures, starting from OK; ties take
                    // the later failure. For example, failures with 404 and 500 give 500.
                    for (FailedNodeException failure : rsp.failures()) {
                        RestStatus shardStatus = failure.status();
                        if (shardStatus.getStatus() >= status.getStatus()) {
                            status = failure.status();
                        }
                    }
                    return status;
                }
                return status;
            }

            @Override
            public XContentBuilder toSummaryXContent(TaskNodeResponse taskNodeResponse, XContentBuilder builder, ToXContent.Params params) throws IOException {
                // Same layout as the broadcast summary, fed by this response's own metric getters.
                builder.startObject("summary");
                builder.field("data_out_count", rsp.getBytesRead());
                builder.humanReadableField("data_out_size_bytes", "data_out_size", ByteSizeValue.ofBytes(rsp.getDocumentCount()));
                builder.field("data_in_count", rsp.getTookNanos());
                builder.humanReadableField("data_in_size_bytes", "data_in_size", ByteSizeValue.ofBytes(rsp.getSearchCount()));
                builder.endObject();
                return builder;
            }

            @Override
            public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
                return rsp.toXContent(builder, params);
            }
        };
    }

    private ResponseSummary<SearchResponse> summarizeSearchResponse(SearchResponse rsp) {
        return new BaseSummary<>(rsp) {
            @Override
            public boolean isFailed() {
                return rsp.getSuccessfulShards() == 0 && rsp.getTotalShards() > 0;
            }

            @Override
            public List<Throwable> getFailures() {
                List<Throwable> failures = new ArrayList<>();
                for (ShardSearchFailure e : rsp.getShardFailures()) {
                    failures.add(e.getCause());
                }
                return failures;
            }

            @Override
            public boolean isTimedOut() {
                // Uses the search's own timed-out flag rather than cancellation.
                return rsp.isTimedOut();
            }

            @Override
            public XContentBuilder toSummaryXContent(TaskNodeResponse taskNodeResponse, XContentBuilder builder, ToXContent.Params params) throws IOException {
                long totalDataOutCount = 0;
                long totalDataOutSize = 0;

                // Sums metrics over the child task node responses rather than over this response.
                // Cached children are skipped because their getActionResponse throws, and children
                // whose action response does not provide TaskMetricsProvider add nothing. For
                // example, children reporting getBytesRead of 100 and 50 give data_in_count 150.
                for (TaskNodeResponse res : taskNodeResponse.getChildren()) {
                    if (res instanceof CachedTaskNodeResponse) {
                        continue;
                    }
                    if (res.getActionResponse() instanceof TaskMetricsProvider metrics) {
                        totalDataOutCount += metrics.getBytesRead();
                        totalDataOutSize += metrics.getDocumentCount();
                    }
                }

                builder.startObject("summary");
                // data_out_count takes the total hit count of this search; unlike the other
                // summaries there is no data_out size field.
                builder.field("data_out_count", rsp.getHits().getTotalHits().value);
                builder.field("data_in_count", totalDataOutCount);
                builder.humanReadableField("data_in_size_bytes", "data_in_size", ByteSizeValue.ofBytes(totalDataOutSize));
                builder.endObject();
                return builder;
            }

            @Override
            public RestStatus getRestStatus() {
                return RestStatus.status(rsp.getSuccessfulShards(), rsp.getTotalShards(), rsp.getShardFailures());
            }

            @Override
            public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
                // SearchResponse renders in chunks, so it is wrapped to fit the single-call
                // toXContent contract.
                return ChunkedToXContent.wrapAsToXContent(rsp).toXContent(builder, params);
            }
        };
    }

    private ResponseSummary<PrefilterResponse> summarizePrefilterResponse(PrefilterResponse rsp) {
        return new BaseSummary<>(rsp) {
            @Override
            public boolean isFailed() {
                // Same zero-success rule as the search summary; shard failures alone do not mark
                // it failed.
                return rsp.getSuccessfulShards() == 0 && rsp.getTotalShards() > 0;
            }

            @Override
            public List<Throwable> getFailures() {
                List<Throwable> failures = new ArrayList<>();
                for (DefaultShardOperationFailedException e : rsp.getShardFailures()) {
                    failures.add(e.getCause());
                }
                return failures;
            }

            @Override
            public boolean isTimedOut() {
                // Timeout is read only from a REQUEST_TIMEOUT status on the response.
                return rsp.getStatus().equals(RestStatus.REQUEST_TIMEOUT);
            }

            @Override
            public XContentBuilder toSummaryXContent(TaskNodeResponse taskNodeResponse, XContentBuilder builder, ToXContent.Params params) throws IOException {
                // Renders the whole response as its summary, so summary and toXContent output are
                // identical.
                return rsp.toXContent(builder, params);
            }

            @Override
            public RestStatus getRestStatus() {
                return RestStatus.status(rsp.getSuccessfulShards(), rsp.getTotalShards(), rsp.getShardFailures());
            }

            @Override
            public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
                return rsp.toXContent(builder, params);
            }
        };
    }

    /**
     * Holds the response for the per-type summaries and gives them a shared string form;
     * subclasses supply the remaining ResponseSummary methods.
     */
    private abstract static class BaseSummary<R extends ActionResponse> implements ResponseSummary<R> {
        private final R response;

        private BaseSummary(final R rsp) {
            response = rsp;
        }

        @Override
        public R getResponse() {
            return response;
        }

        /**
         * Final, so every summary prints as pretty JSON of its toXContent output.
         */
        @Override
        public final String toString() {
            try {
                XContentBuilder builder = XContentFactory.jsonBuilder();
                builder.prettyPrint();
                // Fragments are wrapped in an enclosing object so the output is valid JSON; the
                // same check closes that object after rendering.
                if (isFragment()) {
                    builder.startObject();
                }
                toXContent(builder, EMPTY_PARAMS);
                if (isFragment()) {
                    builder.endObject();
                }
                return Strings.toString(builder);
            } catch (Exception e) {
                // Rendering errors are returned as a JSON-style string holding the stack trace
                // instead of propagating from toString.
                return "{ \"error\" : \"" + ExceptionsHelper.stackTrace(e) + "\"}";
            }
        }
    }

}
