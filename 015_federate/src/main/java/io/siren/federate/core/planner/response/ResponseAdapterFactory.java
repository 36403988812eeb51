/*
 * Turns the action responses that task nodes produce into StageResult objects. These give one view
 * of failures, timeouts, REST status, a summary section and the full XContent. adapt picks an
 * adapter from the response's runtime type. Each adapter is an anonymous BaseResponseAdapter that
 * keeps the raw response and reads from it on every call. TaskNode.collectResponse calls adapt on
 * each completed request and stores the result in the node's NodeResponse. Summaries report
 * data_out and data_in counts and sizes, and the search adapter takes its data_in figures from the
 * TaskStats of the node's child responses.
 */
package io.siren.federate.core.planner.response;

import io.siren.federate.connector.search2.VirtualIndexSearchResponse;
import io.siren.federate.core.action.canmatch.CanMatchResponse;
import io.siren.federate.core.action.task.FederateBroadcastResponse;
import io.siren.federate.core.action.task.FederateNodesResponse;
import io.siren.federate.core.action.task.TaskStats;
import io.siren.federate.core.codec.ErrorClassifier;
import io.siren.federate.core.planner.PlannerException;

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
import org.elasticsearch.action.search.ShardSearchFailure;
import org.elasticsearch.action.support.DefaultShardOperationFailedException;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;

public class ResponseAdapterFactory {

    /**
     * The factory holds no state, so one eagerly built instance is shared by all callers, and the
     * private constructor keeps it the only one.
     */
    private final static ResponseAdapterFactory instance = new ResponseAdapterFactory();

    private ResponseAdapterFactory() {
    }

    public static ResponseAdapterFactory getInstance() {
        return instance;
    }

    /**
     * The checks run in a fixed order and the first match wins, so a response class that is a
     * subtype of two listed types gets the earlier adapter. A null response matches none of the
     * checks and fails with a NullPointerException at getClass on the throw line.
     */
    public StageResult adapt(ActionResponse rsp) {
        if (rsp instanceof FederateBroadcastResponse) {
            return adaptBroadcastResponse((FederateBroadcastResponse)rsp);
        }
        if (rsp instanceof FederateNodesResponse) {
            return adaptNodesResponse((FederateNodesResponse<? extends FederateNodesResponse.NodeResponse>)rsp);
        }
        if (rsp instanceof SearchResponse) {
            return adaptSearchResponse((SearchResponse)rsp);
        }
        if (rsp instanceof CanMatchResponse) {
            return adaptStatusResponse((CanMatchResponse)rsp);
        }
        if (rsp instanceof VirtualIndexSearchResponse) {
            return adaptConnectorResponse((VirtualIndexSearchResponse)rsp);
        }
        // Any other response type is rejected, with its simple class name filled into the message
        // placeholder.
        throw new PlannerException("Invalid action response received: {}",
            rsp.getClass().getSimpleName());
    }

    private StageResult<FederateBroadcastResponse> adaptBroadcastResponse(FederateBroadcastResponse rsp) {
        return new BaseResponseAdapter<FederateBroadcastResponse>(rsp) {

            // Fails either when every shard failed, meaning zero successes out of a positive
            // total, or when any shard failure was caused by memory or resource exhaustion, even
            // if other shards succeeded. Example: 10 total and 7 successful, with 3 failures of
            // which one is an OutOfMemoryException, gives true. The same counts with ordinary
            // errors give false, and 0 total shards gives false.
            @Override
            public boolean hasFailures() {
                // There are no shard failures to inspect, so only the all-shards-failed rule
                // applies.
                if (rsp.getShardFailures().length == 0) {
                    return rsp.getSuccessfulShards() == 0 && rsp.getTotalShards() > 0;
                }
                for (ShardOperationFailedException failure :  rsp.getShardFailures()) {
                    Throwable cause = failure.getCause();
                    if (cause instanceof OutOfMemoryException || ErrorClassifier.isResourceExhausted(cause)) {
                        return true;
                    }
                }
                return rsp.getSuccessfulShards() == 0 && rsp.getTotalShards() > 0;
             }

            @Override
            public List<Throwable> getFailures() {
                // Collects one cause per shard failure, in the order the response lists them; an
                // empty failure array gives an empty list.
                List<Throwable> failures = new ArrayList<>();
                for (final ShardOperationFailedException e : rsp.getShardFailures()) {
                    failures.add(e.getCause());
                }
                return failures;
            }

            @Override
            public boolean isTimedOut() {
                return rsp.isTimedOut();
            }

            @Override
            public XContentBuilder writeSummary(NodeResponse taskNodeResponse, XContentBuilder builder, ToXContent.Params params) throws IOException {
                 builder.startObject("summary");

                 builder.field("data_out_count", rsp.getDataOutCount());
                 // humanReadableField writes the raw byte count under the first name and, when the
                 // builder is in human-readable mode, a formatted size under the second.
                 builder.humanReadableField("data_out_size_bytes", "data_out_size", ByteSizeValue.ofBytes(rsp.getDataOutBytes()));

                 builder.field("data_in_count", rsp.getDataInCount());
                 builder.humanReadableField("data_in_size_bytes", "data_in_size", ByteSizeValue.ofBytes(rsp.getDataInBytes()));
                 builder.endObject();
                 return builder;
            }

            @Override
            public RestStatus status() {
                // Uses Elasticsearch's shard-count status. Partial shard failures still give OK,
                // and only a total failure takes its status from the failures.
                return RestStatus.status(rsp.getSuccessfulShards(), rsp.getTotalShards(), rsp.getShardFailures());
            }

            @Override
            public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
                return rsp.toXContent(builder, params);
            }
        };
    }


    private StageResult<FederateNodesResponse<? extends FederateNodesResponse.NodeResponse>> adaptNodesResponse(FederateNodesResponse<? extends FederateNodesResponse.NodeResponse> rsp) {
        return new BaseResponseAdapter<FederateNodesResponse<? extends FederateNodesResponse.NodeResponse>>(rsp) {

            @Override
            public boolean hasFailures() {
                // Unlike the shard-based adapters, any failed node fails the whole stage, and so
                // does a response with no nodes at all.
                if (rsp.hasFailures()) {
                    return true;
                }
                return rsp.getNodes().isEmpty();
            }

            @Override
            public List<Throwable> getFailures() {
                List<Throwable> failures = new ArrayList<>();
                // Each FailedNodeException is unwrapped to its cause, so callers see the node's
                // underlying error.
                for (final FailedNodeException e : rsp.failures()) {
                    failures.add(e.getCause());
                }
                return failures;
            }

            @Override
            public boolean isTimedOut() {
                return rsp.isTimedOut();
            }

            @Override
            public RestStatus status() {
                if (!rsp.hasFailures()) {
                    // Without failures, an empty node list means no node answered, and this is
                    // reported as SERVICE_UNAVAILABLE rather than OK.
                    if (rsp.getNodes().isEmpty()) {
                        return RestStatus.SERVICE_UNAVAILABLE;
                    }
                    return RestStatus.OK;
                }
                // With failures, the highest status code among the failed nodes wins. For failures
                // of 404 and 500, the status moves from 200 to 404 to 500. Because it starts at
                // OK, only codes of 200 or more can replace it.
                RestStatus status = RestStatus.OK;
                if (rsp.hasFailures()) {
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
            public XContentBuilder writeSummary(NodeResponse taskNodeResponse, XContentBuilder builder, ToXContent.Params params) throws IOException {
                 // Fills the same four summary keys as the broadcast adapter, taking the values
                 // from the nodes response's own counters.
                 builder.startObject("summary");
                 builder.field("data_out_count", rsp.getCount());
                 builder.humanReadableField("data_out_size_bytes", "data_out_size", ByteSizeValue.ofBytes(rsp.getBytes()));
                 builder.field("data_in_count", rsp.getTimeMillis());
                 builder.humanReadableField("data_in_size_bytes", "data_in_size", ByteSizeValue.ofBytes(rsp.getFailedCount()));
                 builder.endObject();
                 return builder;
            }

            @Override
            public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
                return rsp.toXContent(builder, params);
            }
        };
    }

    private StageResult<SearchResponse> adaptSearchResponse(SearchResponse rsp) {
        return new BaseResponseAdapter<SearchResponse>(rsp) {

            @Override
            public boolean hasFailures() {
                // A search fails only when every shard failed. Partial shard failures are still
                // listed by getFailures but do not fail the stage.
                return (rsp.getSuccessfulShards() == 0 && rsp.getTotalShards() > 0);
            }

            @Override
            public List<Throwable> getFailures() {
                List<Throwable> failures = new ArrayList<>();
                for (final ShardOperationFailedException e : rsp.getShardFailures()) {
                    failures.add(e.getCause());
                }
                return failures;
            }

            @Override
            public boolean isTimedOut() {
                return rsp.isTimedOut();
            }

            @Override
            public XContentBuilder writeSummary(NodeResponse taskNodeResponse, XContentBuilder builder, ToXContent.Params params) throws IOException {
                // Sums the TaskStats counts and bytes of this node's child responses as the data
                // this search read in. For example, two children reporting 100 and 50 rows give a
                // data_in_count of 150.
                long totalDataOutCount = 0;
                long totalDataOutSize = 0;
                for (NodeResponse res : taskNodeResponse.getChildren()) {
                    // Cached children are skipped before getActionResponse is touched, because
                    // that call throws NotImplementedException for them.
                    if (res instanceof CachedTaskNodeResponse) {
                        continue;
                    }
                    // Children whose action response is not a TaskStats add nothing to the totals.
                    if (res.getActionResponse() instanceof TaskStats) {
                        TaskStats r = (TaskStats)res.getActionResponse();
                        totalDataOutCount += r.getCount();
                        totalDataOutSize += r.getBytes();
                    }
                }

                builder.startObject("summary");
                // data_out_count is the total hit count the search reports, not a sum over the
                // children.
                builder.field("data_out_count", rsp.getHits().getTotalHits().value);
                builder.field("data_in_count", totalDataOutCount);
                builder.humanReadableField("data_in_size_bytes", "data_in_size", ByteSizeValue.ofBytes(totalDataOutSize));
                builder.endObject();
                return builder;

            }

            @Override
            public RestStatus status() {
                return RestStatus.status(rsp.getSuccessfulShards(), rsp.getTotalShards(), rsp.getShardFailures());
            }

            @Override
            public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
                return rsp.toXContent(builder, params);
            }
        };
    }

    private StageResult<CanMatchResponse> adaptStatusResponse(CanMatchResponse rsp) {
        return new BaseResponseAdapter<CanMatchResponse>(rsp) {

            @Override
            public boolean hasFailures() {
                // As with search, a can-match stage fails only when every shard failed.
                return (rsp.getSuccessfulShards() == 0 && rsp.getTotalShards() > 0);
            }

            @Override
            public List<Throwable> getFailures() {
                List<Throwable> failures = new ArrayList<>();
                for (final ShardOperationFailedException e : rsp.getShardFailures()) {
                    failures.add(e.getCause());
                }
                return failures;
            }

            @Override
            public boolean isTimedOut() {
                // The can-match response has no timed-out flag, so a timeout is read from its REST
                // status.
                return rsp.getStatus().equals(RestStatus.REQUEST_TIMEOUT);
            }

            @Override
            public XContentBuilder writeSummary(NodeResponse taskNodeResponse, XContentBuilder builder, ToXContent.Params params) throws IOException {
                // The summary here is the whole can-match response rather than a summary object.
                return rsp.toXContent(builder, params);
            }

            @Override
            public RestStatus status() {
                return RestStatus.status(rsp.getSuccessfulShards(), rsp.getTotalShards(), rsp.getShardFailures());
            }

            @Override
            public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
                return rsp.toXContent(builder, params);
            }
        };
    }

    private StageResult<SearchResponse> adaptConnectorResponse(VirtualIndexSearchResponse rsp) {
        // The adapter wraps the inner SearchResponse, so getResponse and the shard-based methods
        // below read the search. writeSummary and toXContent use the outer connector response
        // instead.
        return new BaseResponseAdapter<SearchResponse>(rsp.getSearchResponse()) {

            @Override
            public boolean hasFailures() {
                return (getResponse().getSuccessfulShards() == 0 && getResponse().getTotalShards() > 0);
            }

            @Override
            public List<Throwable> getFailures() {
                List<Throwable> failures = new ArrayList<>();
                for (final ShardOperationFailedException e : getResponse().getShardFailures()) {
                    failures.add(e.getCause());
                }
                return failures;
            }

            @Override
            public boolean isTimedOut() {
                return getResponse().isTimedOut();
            }

            @Override
            public XContentBuilder writeSummary(NodeResponse taskNodeResponse, XContentBuilder builder, ToXContent.Params params) throws IOException {
                // Without an explanation there is no summary to copy, so the builder is returned
                // unchanged.
                if (rsp.getExplanation() == null) {
                    return builder;
                }
                long totalDataOutSize = -1;
                // Reads data_out_count from the explanation's nested summary map and reports it as
                // this node's data_in_count. Any Number type is accepted and widened to long.
                long totalDataOutCount = ((Number)((Map<String, Object>)rsp.getExplanation().get("summary")).get("data_out_count")).longValue();
                builder.startObject("summary");
                builder.field("data_out_count", getResponse().getHits().getTotalHits().value);
                builder.field("data_in_count", totalDataOutCount);
                builder.humanReadableField("data_in_size_bytes", "data_in_size", ByteSizeValue.ofBytes(totalDataOutSize));
                builder.endObject();
                return builder;

            }

            @Override
            public RestStatus status() {
                return RestStatus.status(getResponse().getSuccessfulShards(), getResponse().getTotalShards(), getResponse().getShardFailures());
            }

            @Override
            public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
                // Wraps the connector response's fields in their own enclosing object.
                builder.startObject();
                rsp.toXContent(builder, params);
                builder.endObject();
                return builder;
            }
        };
    }

    /**
     * Keeps the wrapped response for getResponse and supplies a JSON toString; each subclass
     * supplies the rest of StageResult.
     */
    private static abstract class BaseResponseAdapter<R extends ActionResponse> implements StageResult<R> {

        private final R response;

        private BaseResponseAdapter(R rsp) {
            this.response = rsp;
        }

        @Override
        public R getResponse() {
            return response;
        }

        /**
         * Final, so every adapter prints through its own toXContent in the same way. TaskNode's
         * debug logging of adapters goes through this method.
         */
        @Override
        public final String toString() {
            try {
                XContentBuilder builder = XContentFactory.jsonBuilder();
                builder.prettyPrint();
                // A fragment gets an enclosing object so the pretty-printed output is a complete
                // JSON object.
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
