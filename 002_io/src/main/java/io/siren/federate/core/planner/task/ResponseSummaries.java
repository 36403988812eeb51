/*
 * Turns a task's ActionResponse into a ResponseSummary, which reports failure, timeout, REST
 * status and a tuple-count summary in a common form. summarize picks a factory by response type.
 * Each factory returns an anonymous BaseResponseSummary bound to that response. Search summaries
 * reach into the TaskNodeResponse tree: they ask each child's summary to write its own block and
 * read the counts back. As a result, the summaries of a plan tree depend on one another through
 * writeSummary.
 */
package io.siren.federate.core.planner.task;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.siren.federate.connector.action.search.SearchConnectorResponse;
import io.siren.federate.core.action.execution.TaskBroadcastResponse;
import io.siren.federate.core.task.TaskNodesResponse;
import io.siren.federate.core.common.MemoryErrors;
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
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.elasticsearch.rest.RestStatus;

public class ResponseSummaries {

    /**
     * A single shared instance, obtained through getInstance. The class holds no other state.
     */
    private static ResponseSummaries INSTANCE = new ResponseSummaries();

    private ResponseSummaries() {
    }

    public static ResponseSummaries getInstance() {
        return INSTANCE;
    }

    /**
     * The types are tested in this order and the first match wins. Any other response raises
     * PlannerException. A null response ends in a NullPointerException at getClass, because every
     * instanceof test fails.
     */
    public ResponseSummary summarize(final ActionResponse rsp) {
        if (rsp instanceof TaskBroadcastResponse) {
            return summarizeShards((TaskBroadcastResponse) rsp);
        }
        if (rsp instanceof TaskNodesResponse) {
            return summarizeTaskNodes((TaskNodesResponse) rsp);
        }
        if (rsp instanceof SearchResponse) {
            return summarizeSearch((SearchResponse) rsp);
        }
        if (rsp instanceof SearchConnectorResponse) {
            return summarizeConnector((SearchConnectorResponse) rsp);
        }
        throw new PlannerException("Invalid action response received: {}", rsp.getClass().getSimpleName());
    }

    /**
     * Summary for broadcast, per-shard task responses. Its tuple counts are taken straight from
     * the response.
     */
    public ResponseSummary<TaskBroadcastResponse> summarizeShards(final TaskBroadcastResponse rsp) {
        return new BaseResponseSummary<TaskBroadcastResponse>(rsp) {
            // The response fails if any shard failure was caused by running out of memory, meaning
            // an OutOfMemoryException or a cause that MemoryErrors.isMemoryError accepts. It also
            // fails if no shard succeeded out of at least one. Other partial failures are
            // tolerated: 5 shards with 3 successes and 2 other failures is not a failure, 5 shards
            // with 0 successes is, and 0 total shards never is.
            @Override
            public boolean hasFailure() {
                if (rsp.getShardFailures().length != 0) {
                    for (final ShardOperationFailedException failure : rsp.getShardFailures()) {
                        final Throwable cause = failure.getCause();
                        if (cause instanceof OutOfMemoryException || MemoryErrors.isMemoryError(cause)) {
                            return true;
                        }
                    }
                    if (rsp.getSuccessfulShards() == 0 && rsp.getTotalShards() > 0) {
                        return true;
                    }
                } else {
                    if (rsp.getSuccessfulShards() == 0 && rsp.getTotalShards() > 0) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public List<Throwable> getFailures() {
                // Collects each shard failure's cause in order. The list is empty when no shard
                // failed.
                final List<Throwable> failures = new ArrayList<>();
                for (final ShardOperationFailedException failure : rsp.getShardFailures()) {
                    failures.add(failure.getCause());
                }
                return failures;
            }

            @Override
            public boolean isTimedOut() {
                return rsp.isTimedOut();
            }

            @Override
            public XContentBuilder writeSummary(final TaskNodeResponse actionNodeResponse, final XContentBuilder builder, final ToXContent.Params params)
                    throws IOException {
                builder.startObject("summary");
                builder.field("tuples_out_count", rsp.getTuplesOutCount());
                // The raw byte count is written under the _bytes name, which summarizeSearch reads
                // back from its children. The readable name is added only when the builder is in
                // human-readable mode.
                builder.humanReadableField("tuples_out_size_bytes", "tuples_out_size", new ByteSizeValue(rsp.getTuplesOutSize()));
                builder.field("tuples_in_count", rsp.getTuplesInCount());
                builder.humanReadableField("tuples_in_size_bytes", "tuples_in_size", new ByteSizeValue(rsp.getTuplesInSize()));
                builder.endObject();
                return builder;
            }

            @Override
            public RestStatus status() {
                // Elasticsearch derives this status from the successful and total shard counts
                // together with the shard failures.
                return RestStatus.status(rsp.getSuccessfulShards(), rsp.getTotalShards(), rsp.getShardFailures());
            }

            @Override
            public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params) throws IOException {
                return rsp.toXContent(builder, params);
            }

        };
    }

    /**
     * Summary for responses gathered from several nodes.
     */
    public ResponseSummary<TaskNodesResponse<? extends TaskNodesResponse.NodeResponse>> summarizeTaskNodes(final TaskNodesResponse<? extends TaskNodesResponse.NodeResponse> rsp) {
        return new BaseResponseSummary<TaskNodesResponse<? extends TaskNodesResponse.NodeResponse>>(rsp) {

            @Override
            public boolean hasFailure() {
                // The response fails when any node failed. It also fails when no node answered, so
                // an empty node list counts as a failure even without errors.
                if (rsp.hasFailures()) {
                    return true;
                }
                if (rsp.getNodes().isEmpty()) {
                    return true;
                }
                return false;
            }

            @Override
            public List<Throwable> getFailures() {
                final List<Throwable> failures = new ArrayList<>();
                for (final FailedNodeException e : rsp.failures()) {
                    failures.add(e.getCause());
                }
                return failures;
            }

            @Override
            public boolean isTimedOut() {
                return rsp.isTimedOut();
            }

            // Without failures, the status is OK if some node answered and SERVICE_UNAVAILABLE
            // otherwise. With failures, it is the highest status code among them, starting from
            // OK. For example, failures with 500 and 429 give 500, and on equal codes the later
            // failure is kept.
            @Override
            public RestStatus status() {
                if (!rsp.hasFailures()) {
                    if (!rsp.getNodes().isEmpty()) {
                        return RestStatus.OK;
                    }
                    return RestStatus.SERVICE_UNAVAILABLE;
                } else {
                    RestStatus status = RestStatus.OK;

                    if (rsp.hasFailures()) {
                        for (final FailedNodeException failure : rsp.failures()) {
                            final RestStatus shardStatus = failure.status();
                            if (shardStatus.getStatus() >= status.getStatus()) {
                                status = failure.status();
                            }
                        }
                    }
                    return status;
                }
            }

            @Override
            public XContentBuilder writeSummary(final TaskNodeResponse actionNodeResponse, final XContentBuilder builder, final ToXContent.Params params)
                    throws IOException {
                builder.startObject("summary");
                builder.field("tuples_out_count", rsp.getTuplesOutCount());
                builder.humanReadableField("tuples_out_size_bytes", "tuples_out_size", new ByteSizeValue(rsp.getTuplesOutSize()));
                builder.field("tuples_in_count", rsp.getTuplesInCount());
                builder.humanReadableField("tuples_in_size_bytes", "tuples_in_size", new ByteSizeValue(rsp.getTuplesInSize()));
                builder.endObject();
                return builder;
            }

            @Override
            public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params) throws IOException {
                return rsp.toXContent(builder, params);
            }

        };
    }

    /**
     * Summary for a search whose tuples-in figures are built from its children's summaries.
     */
    public ResponseSummary<SearchResponse> summarizeSearch(final SearchResponse rsp) {
        return new BaseResponseSummary<SearchResponse>(rsp) {

            @Override
            public boolean hasFailure() {
                // Only a search in which no shard succeeded, out of at least one, is a failure.
                // Shard failures alongside any success are not.
                if (rsp.getShardFailures().length != 0) {
                    if (rsp.getSuccessfulShards() == 0 && rsp.getTotalShards() > 0) {
                        return true;
                    }
                } else {
                    if (rsp.getSuccessfulShards() == 0 && rsp.getTotalShards() > 0) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public List<Throwable> getFailures() {
                final List<Throwable> failures = new ArrayList<>();
                for (final ShardOperationFailedException failure : rsp.getShardFailures()) {
                    failures.add(failure.getCause());
                }
                return failures;

            }

            @Override
            public boolean isTimedOut() {
                return rsp.isTimedOut();
            }

            @Override
            public XContentBuilder writeSummary(final TaskNodeResponse actionNodeResponse, final XContentBuilder builder, final ToXContent.Params params)
                    throws IOException {
                // Each child's summary is rendered into a fresh JSON object with EMPTY_PARAMS and
                // parsed back with Jackson, because ResponseSummary exposes the counts only as
                // XContent.
                final ObjectMapper mapper = new ObjectMapper();
                // The tuples received by this search are the tuples sent out by its children
                long totalTuplesOutCount = 0, totalTuplesOutSize = 0;
                for (final TaskNodeResponse res : actionNodeResponse.getChildren()) {
                    XContentBuilder jsonBuilder;
                    jsonBuilder = XContentFactory.jsonBuilder();
                    jsonBuilder.startObject();
                    jsonBuilder = res.getResponse().writeSummary(res, jsonBuilder, EMPTY_PARAMS);
                    jsonBuilder.endObject();
                    final JsonNode node = mapper.readTree(Strings.toString(jsonBuilder));
                    // For a missing field, path().asLong() yields 0, so a child that writes no
                    // summary block adds nothing. Examples are a cached node or a connector
                    // without a response map. A search child writes no tuples_out_size_bytes, so
                    // it adds to the count but not to the size. For example, children reporting 10
                    // and 25 tuples out give a tuples_in_count of 35.
                    totalTuplesOutCount += node.path("summary").path("tuples_out_count").asLong();
                    totalTuplesOutSize += node.path("summary").path("tuples_out_size_bytes").asLong();
                }
                builder.startObject("summary");
                // Tuples out is the search's total hit count, not the number of hits returned.
                builder.field("tuples_out_count", rsp.getHits().getTotalHits().value);
                builder.field("tuples_in_count", totalTuplesOutCount);
                builder.humanReadableField("tuples_in_size_bytes", "tuples_in_size", new ByteSizeValue(totalTuplesOutSize));
                builder.endObject();
                return builder;
            }

            @Override
            public RestStatus status() {
                return RestStatus.status(rsp.getSuccessfulShards(), rsp.getTotalShards(), rsp.getShardFailures());
            }

            @Override
            public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params) throws IOException {
                return rsp.toXContent(builder, params);
            }

        };
    }

    /**
     * Summary for a connector search. Status, failures and timeout come from the SearchResponse it
     * wraps, while the tuples-in count comes from the connector's response map.
     */
    public ResponseSummary<SearchResponse> summarizeConnector(final SearchConnectorResponse rsp) {
        return new BaseResponseSummary<SearchResponse>(rsp.getSearchResponse()) {

            @Override
            public boolean hasFailure() {
                if (getResponse().getShardFailures().length != 0) {
                    if (getResponse().getSuccessfulShards() == 0 && getResponse().getTotalShards() > 0) {
                        return true;
                    }
                } else {
                    if (getResponse().getSuccessfulShards() == 0 && getResponse().getTotalShards() > 0) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public List<Throwable> getFailures() {
                final List<Throwable> failures = new ArrayList<>();
                for (final ShardOperationFailedException failure : getResponse().getShardFailures()) {
                    failures.add(failure.getCause());
                }
                return failures;

            }

            @Override
            public boolean isTimedOut() {
                return getResponse().isTimedOut();
            }

            @Override
            public XContentBuilder writeSummary(final TaskNodeResponse actionNodeResponse, final XContentBuilder builder, final ToXContent.Params params)
                    throws IOException {
                // With no response map, the summary block is omitted, so a parent search counts
                // this child as 0.
                if (rsp.getResponseMap() == null) {
                    return builder;
                }

                // The connector does not report the size of the tuples it received
                long totalTuplesOutSize = -1;

                // Expects the map to hold a summary map with a numeric tuples_out_count. If that
                // entry is missing, this line throws.
                long totalTuplesOutCount = ((Number)((Map)rsp.getResponseMap().get("summary")).get("tuples_out_count")).longValue();

                builder.startObject("summary");
                // Tuples out is the wrapped search's total hit count.
                builder.field("tuples_out_count", getResponse().getHits().getTotalHits().value);
                builder.field("tuples_in_count", totalTuplesOutCount);
                builder.humanReadableField("tuples_in_size_bytes", "tuples_in_size", new ByteSizeValue(totalTuplesOutSize));
                builder.endObject();
                return builder;
            }

            @Override
            public RestStatus status() {
                return RestStatus.status(getResponse().getSuccessfulShards(), getResponse().getTotalShards(), getResponse().getShardFailures());
            }

            @Override
            public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params) throws IOException {
                // Unlike the other summaries, this one writes the connector response's output
                // inside an object opened here.
                builder.startObject();
                rsp.toXContent(builder, params);
                builder.endObject();
                return builder;
            }

        };
    }

    /**
     * Holds the response for the anonymous summaries and gives them all the same JSON toString.
     */
    private static abstract class BaseResponseSummary<R extends ActionResponse> implements ResponseSummary<R> {

        private final R response;

        private BaseResponseSummary(final R rsp) {
            this.response = rsp;
        }

        @Override
        public R getResponse() {
            return response;
        }

        /**
         * Renders toXContent as pretty-printed JSON. The output is wrapped in an object only if
         * isFragment returns true, which ToXContentObject does not do unless overridden. Any
         * exception becomes a one-field error JSON string instead of propagating.
         */
        @Override
        public final String toString() {
            try {
                final XContentBuilder builder = XContentFactory.jsonBuilder();
                builder.prettyPrint();
                if (isFragment()) {
                    builder.startObject();
                }
                toXContent(builder, EMPTY_PARAMS);
                if (isFragment()) {
                    builder.endObject();
                }
                return Strings.toString(builder);
            } catch (final Exception e) {
                return "{ \"error\" : \"" + ExceptionsHelper.detailedMessage(e) + "\"}";
            }
        }

    }

}
