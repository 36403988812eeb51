/*
 * Turns the action responses produced while a plan runs into ActionReport objects, choosing the
 * report by the response's runtime type. Each report decides failure and timeout from its own kind
 * of response, gathers the causes of shard or node failures, and derives a REST status. It writes
 * either the full response or a "summary" object with data_out and data_in counts and sizes. The
 * search summary also reads the metrics of the child task node responses passed to writeSummary,
 * and it skips cached children. Reports keep no state beyond the wrapped response.
 */
package io.siren.federate.core.planner.report;

import io.siren.federate.connector.action.search.VirtualIndexSearchResponse;
import io.siren.federate.core.action.prefilter.PrefilterResponse;
import io.siren.federate.core.action.task.FederateBroadcastResponse;
import io.siren.federate.core.action.task.FederateNodesResponse;
import io.siren.federate.core.action.task.TaskMetrics;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.util.ExceptionUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.arrow.memory.OutOfMemoryException;
import org.elasticsearch.ExceptionsHelper;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.ShardOperationFailedException;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.xcontent.ChunkedToXContent;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;

public class ReportFactory {

    private static final ReportFactory INSTANCE = new ReportFactory();

    private ReportFactory() {
    }

    public static ReportFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Tests the response type in a fixed order and returns a new report on each call. A type
     * outside these five raises PlannerException naming the class. A null response fails every
     * instanceof test and so throws NullPointerException at rsp.getClass().
     */
    public ActionReport forResponse(ActionResponse rsp) {
        if (rsp instanceof FederateBroadcastResponse r) {
            return forBroadcastResponse(r);
        } else if (rsp instanceof FederateNodesResponse r) {
            return forTaskNodeResponses(r);
        } else if (rsp instanceof SearchResponse r) {
            return forSearchResponse(r);
        } else if (rsp instanceof PrefilterResponse r) {
            return forPrefilterResponse(r);
        } else if (rsp instanceof VirtualIndexSearchResponse r) {
            return forConnectorSearchResponse(r);
        } else {
            throw new PlannerException("Invalid action response received: {}", rsp.getClass().getSimpleName());
        }
    }

    private ActionReport<FederateBroadcastResponse> forBroadcastResponse(FederateBroadcastResponse rsp) {
        return new BaseReport<>(rsp) {
            @Override
            public boolean isFailed() {
                // With no shard failures, the response has failed only when shards existed and
                // none succeeded: total 3 with 0 successful is failed, while total 0 is not. With
                // failures, any cause that is an Arrow OutOfMemoryException or that
                // ExceptionUtil.isFatal accepts fails the response even if other shards succeeded;
                // otherwise the same shard-count test applies.
                if (rsp.getShardFailures().length == 0) {
                    // no shard level failures, still valid if no shards were queried/processed
                    return rsp.getSuccessfulShards() == 0 && rsp.getTotalShards() > 0;
                }

                // look at all failes
                for (ShardOperationFailedException failure : rsp.getShardFailures()) {
                    Throwable cause = failure.getCause();
                    if (cause instanceof OutOfMemoryException || ExceptionUtil.isFatal(cause)) {
                        return true;
                    }
                }

                // timeout is not a failure, just check the shard status
                return rsp.getSuccessfulShards() == 0 && rsp.getTotalShards() > 0;
            }

            @Override
            public List<Throwable> getFailures() {
                // Returns one cause per shard failure, in the order the response lists them, and
                // an empty list when no shard failed.
                List<Throwable> failures = new ArrayList<>();
                for (ShardOperationFailedException e : rsp.getShardFailures()) {
                    failures.add(e.getCause());
                }
                return failures;
            }

            @Override
            public boolean isTimedOut() {
                // For this response type, the aborted flag is what counts as a timeout.
                return rsp.isAborted();
            }

            @Override
            public XContentBuilder writeSummary(TaskNodeResponse taskNodeResponse, XContentBuilder builder, ToXContent.Params params) throws IOException {

                // Copies the response's task metrics into the summary: task count as
                // data_out_count, completed count as data_out_size bytes, running count as
                // data_in_count, and pending count as data_in_size bytes. humanReadableField
                // always writes the raw byte count and adds the formatted size only when the
                // builder is in human-readable mode.
                builder.startObject("summary");
                builder.field("data_out_count", rsp.getTaskCount());
                builder.humanReadableField("data_out_size_bytes", "data_out_size", ByteSizeValue.ofBytes(rsp.getCompletedCount()));
                builder.field("data_in_count", rsp.getRunningCount());
                builder.humanReadableField("data_in_size_bytes", "data_in_size", ByteSizeValue.ofBytes(rsp.getPendingCount()));
                builder.endObject();

                return builder;
            }

            @Override
            public RestStatus getStatus() {
                // Elasticsearch's RestStatus.status works as follows. With no failures, it returns
                // SERVICE_UNAVAILABLE if shards existed and none succeeded, and OK otherwise. With
                // failures, it returns the highest failure status only when no shard succeeded, so
                // a partial failure still reports OK.
                return RestStatus.status(
                        rsp.getSuccessfulShards(),
                        rsp.getTotalShards(),
                        rsp.getShardFailures()
                );
            }

            @Override
            public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
                return rsp.toXContent(builder, params);
            }
        };
    }

    private ActionReport<FederateNodesResponse<? extends FederateNodesResponse.NodeResponse>> forTaskNodeResponses(FederateNodesResponse<? extends FederateNodesResponse.NodeResponse> rsp) {
        return new BaseReport<FederateNodesResponse<? extends FederateNodesResponse.NodeResponse>>(rsp) {

            @Override
            public boolean isFailed() {
                // A nodes response fails on any node failure, and also when no node answered at
                // all, even without failures.
                if (rsp.hasFailures()) {
                    return true;
                }

                return rsp.getNodes().isEmpty();
            }

            @Override
            public List<Throwable> getFailures() {
                List<Throwable> failures = new ArrayList<>();
                // Collects the cause of each FailedNodeException, not the wrapper itself.
                for (FailedNodeException e : rsp.failures()) {
                    failures.add(e.getCause());
                }
                return failures;
            }

            @Override
            public boolean isTimedOut() {
                return rsp.isAborted();
            }

            @Override
            public RestStatus getStatus() {
                // success response
                if (!rsp.hasFailures()) {
                    // No failures and no nodes means nothing answered, which is reported as
                    // SERVICE_UNAVAILABLE, in line with isFailed.
                    if (rsp.getNodes().isEmpty()) {
                        return RestStatus.SERVICE_UNAVAILABLE;
                    } else {
                        return RestStatus.OK;
                    }
                }

                // fail responses
                RestStatus status = RestStatus.OK;
                if (rsp.hasFailures()) {
                    // Keeps the highest status code among the node failures, and the >= test lets
                    // a later failure with an equal code replace an earlier one: failures with 404
                    // and then 500 yield 500. Unlike the shard form, nodes that succeeded do not
                    // bring the status back to OK.
                    for (FailedNodeException failure : rsp.failures()) {
                        RestStatus shardStatus = failure.status();
                        if (shardStatus.getStatus() >= status.getStatus()) {
                            status = failure.status();
                        }
                    }
                }
                return status;
            }

            @Override
            public XContentBuilder writeSummary(TaskNodeResponse taskNodeResponse, XContentBuilder builder, ToXContent.Params params) throws IOException {

                // Writes the same four task metrics, under the same field names, as the broadcast
                // summary.
                builder.startObject("summary");
                builder.field("data_out_count", rsp.getTaskCount());
                builder.humanReadableField("data_out_size_bytes", "data_out_size", ByteSizeValue.ofBytes(rsp.getCompletedCount()));
                builder.field("data_in_count", rsp.getRunningCount());
                builder.humanReadableField("data_in_size_bytes", "data_in_size", ByteSizeValue.ofBytes(rsp.getPendingCount()));
                builder.endObject();

                return builder;
            }

            @Override
            public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
                return rsp.toXContent(builder, params);
            }
        };
    }

    private ActionReport<SearchResponse> forSearchResponse(SearchResponse rsp) {
        return new BaseReport<>(rsp) {

            // Failure here depends only on shard counts; unlike the broadcast report, it does not
            // inspect the causes of shard failures.
            @Override
            public boolean isFailed() {
                // timeout is not a failure, just check the shard status
                return rsp.getSuccessfulShards() == 0 && rsp.getTotalShards() > 0;
            }

            @Override
            public List<Throwable> getFailures() {
                List<Throwable> failures = new ArrayList<>();
                for (ShardOperationFailedException e : rsp.getShardFailures()) {
                    failures.add(e.getCause());
                }
                return failures;
            }

            @Override
            public boolean isTimedOut() {
                return rsp.isTimedOut();
            }

            @Override
            public XContentBuilder writeSummary(TaskNodeResponse taskNodeResponse, XContentBuilder builder, ToXContent.Params params) throws IOException {
                long totalDataOutCount = 0;
                long totalDataOutSize = 0;

                // Sums the task metrics of the direct children of the given node response, which
                // therefore must not be null. Cached children are skipped before getActionResponse
                // because CachedNodeReport throws NotImplementedException there. Children whose
                // response is not TaskMetrics add nothing. Example: children with task counts 3
                // and 5 and completed counts 100 and 200 give data_in_count 8 and data_in_size 300
                // bytes.
                for (TaskNodeResponse res : taskNodeResponse.getChildren()) {
                    if (res instanceof CachedNodeReport) {
                        continue;
                    }
                    if (res.getActionResponse() instanceof TaskMetrics r) {
                        totalDataOutCount += r.getTaskCount();
                        totalDataOutSize += r.getCompletedCount();
                    }
                }

                builder.startObject("summary");
                // The children's data_out totals become this node's data_in fields, while
                // data_out_count is the search's total hit count.
                builder.field("data_out_count", rsp.getHits().getTotalHits().value);
                builder.field("data_in_count", totalDataOutCount);
                builder.humanReadableField("data_in_size_bytes", "data_in_size", ByteSizeValue.ofBytes(totalDataOutSize));
                builder.endObject();

                return builder;
            }

            @Override
            public RestStatus getStatus() {
                return RestStatus.status(
                        rsp.getSuccessfulShards(),
                        rsp.getTotalShards(),
                        rsp.getShardFailures()
                );
            }

            @Override
            public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
                // SearchResponse serializes in chunks, so it is wrapped as a plain ToXContent
                // before writing.
                return ChunkedToXContent.wrapAsToXContent(rsp).toXContent(builder, params);
            }
        };
    }

    private ActionReport<PrefilterResponse> forPrefilterResponse(PrefilterResponse rsp) {
        return new BaseReport<>(rsp) {

            @Override
            public boolean isFailed() {
                // timeout is not a failure, just check the shard status
                return rsp.getSuccessfulShards() == 0 && rsp.getTotalShards() > 0;
            }

            @Override
            public List<Throwable> getFailures() {
                List<Throwable> failures = new ArrayList<>();
                for (ShardOperationFailedException e : rsp.getShardFailures()) {
                    failures.add(e.getCause());
                }
                return failures;
            }

            @Override
            public boolean isTimedOut() {
                // A timeout is recognized only through a REQUEST_TIMEOUT status on the prefilter
                // response.
                return rsp.getStatus().equals(RestStatus.REQUEST_TIMEOUT);
            }

            @Override
            public XContentBuilder writeSummary(TaskNodeResponse taskNodeResponse, XContentBuilder builder, ToXContent.Params params) throws IOException {
                // There is no separate summary object: the prefilter response writes its full
                // content in place of the summary.
                return rsp.toXContent(builder, params);
            }

            @Override
            public RestStatus getStatus() {
                return RestStatus.status(
                        rsp.getSuccessfulShards(),
                        rsp.getTotalShards(),
                        rsp.getShardFailures()
                );
            }

            @Override
            public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
                return rsp.toXContent(builder, params);
            }
        };
    }

    private ActionReport<SearchResponse> forConnectorSearchResponse(VirtualIndexSearchResponse rsp) {
        // The report wraps the inner SearchResponse, so getResponse() and the shard-based methods
        // work on it. The captured connector response is still used for the explanation and for
        // toXContent.
        return new BaseReport<>(rsp.getSearchResponse()) {

            @Override
            public boolean isFailed() {
                // timeout is not a failure, just check the shard status
                return getResponse().getSuccessfulShards() == 0 && getResponse().getTotalShards() > 0;
            }

            @Override
            public List<Throwable> getFailures() {
                List<Throwable> failures = new ArrayList<>();
                for (ShardOperationFailedException e : getResponse().getShardFailures()) {
                    failures.add(e.getCause());
                }
                return failures;
            }

            @Override
            public boolean isTimedOut() {
                return getResponse().isTimedOut();
            }

            @Override
            public XContentBuilder writeSummary(TaskNodeResponse taskNodeResponse, XContentBuilder builder, ToXContent.Params params) throws IOException {
                // Without an explanation nothing is written, so the output has no summary object
                // for this node.
                if (rsp.getExplanation() == null) {
                    return builder;
                }

                // Expects the explanation to hold a "summary" map with a numeric data_out_count. A
                // missing entry throws NullPointerException, and a wrong type throws
                // ClassCastException.
                long totalDataOutCount = ((Number) ((Map) rsp.getExplanation().get("summary")).get("data_out_count")).longValue();
                // Only a count is read from the explanation, so the data_in size is written as -1.
                long totalDataOutSize = -1;

                builder.startObject("summary");
                // data_out_count comes from the inner search hits, and data_in_count comes from
                // the explanation's summary.
                builder.field("data_out_count", getResponse().getHits().getTotalHits().value);
                builder.field("data_in_count", totalDataOutCount);
                builder.humanReadableField("data_in_size_bytes", "data_in_size", ByteSizeValue.ofBytes(totalDataOutSize));
                builder.endObject();

                return builder;
            }

            @Override
            public RestStatus getStatus() {
                return RestStatus.status(
                        getResponse().getSuccessfulShards(),
                        getResponse().getTotalShards(),
                        getResponse().getShardFailures()
                );
            }

            @Override
            public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
                // Opens and closes the enclosing object around the connector response's fields.
                builder.startObject();
                rsp.toXContent(builder, params);
                builder.endObject();
                return builder;
            }
        };
    }

    /**
     * Shared base that holds the wrapped response and gives each report a JSON toString;
     * subclasses supply the rest of ActionReport.
     */
    private abstract static class BaseReport<R extends ActionResponse> implements ActionReport<R> {

        private final R response;

        private BaseReport(R rsp) {
            this.response = rsp;
        }

        @Override
        public R getResponse() {
            return response;
        }

        @Override
        public final String toString() {
            // Pretty-prints the toXContent output as JSON and adds enclosing braces only when the
            // report declares itself a fragment. Any exception is caught and returned inside an
            // error string holding the stack trace, so a failure during serialization does not
            // escape toString.
            try {
                XContentBuilder builder = XContentFactory.jsonBuilder();
                builder.prettyPrint();
                if (isFragment()) {
                    builder.startObject();
                }
                toXContent(builder, EMPTY_PARAMS);
                if (isFragment()) {
                    builder.endObject();
                }
                return Strings.toString(builder);
            } catch (Exception e) {
                return "{ \"error\" : \"" + ExceptionsHelper.stackTrace(e) + "\"}";
            }
        }
    }

}
