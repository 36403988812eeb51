/*
 * Wraps each response an ActionNode can receive into an ActionResponseWrapper, choosing by runtime
 * type among federated search, nodes and plain search responses, and rejecting anything else with
 * PlannerException. Each wrapper decides what counts as a failure, which REST status to report,
 * whether the request timed out and how its tuple summary is written. The plain search wrapper
 * sums its incoming tuples from the summaries of its children, so its summary is only complete
 * once the child responses are attached.
 */
package io.siren.federate.core.planner.execution;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.siren.federate.core.action.search.FederatedSearchResponse;
import io.siren.federate.core.action.search.NodesResponse;
import io.siren.federate.core.planner.PlannerException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.arrow.memory.OutOfMemoryException;
import org.elasticsearch.ExceptionsHelper;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.ShardOperationFailedException;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.ShardSearchFailure;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.elasticsearch.rest.RestStatus;

public class ResponseWrapperFactory {

    /**
     * A single shared instance; the factory keeps no state of its own.
     */
    private static ResponseWrapperFactory INSTANCE = new ResponseWrapperFactory();

    public static ResponseWrapperFactory getInstance() {
        return INSTANCE;
    }

    public ActionResponseWrapper wrap(ActionResponse rsp) {
        // The checks run in this order, so a response matching more than one type gets the first
        // matching wrapper.
        if (rsp instanceof FederatedSearchResponse) {
            return wrapFederatedResponse((FederatedSearchResponse) rsp);
        } else if (rsp instanceof NodesResponse) {
            return wrapNodesResponse((NodesResponse) rsp);
        } else if (rsp instanceof SearchResponse) {
            return wrapSearchResponse((SearchResponse) rsp);
        }
        throw new PlannerException("Invalid action response received: " + rsp.getClass().getSimpleName());
    }

    public ActionResponseWrapper<FederatedSearchResponse> wrapFederatedResponse(FederatedSearchResponse rsp) {
        return new BaseResponseWrapper<FederatedSearchResponse>(rsp) {
            @Override
            public boolean hasFailures() {
                // With no shard failures, the response fails only when no shard succeeded out of a
                // non-zero total. For example, 0 of 5 is a failure, while 0 of 0 is not.
                if (rsp.getShardFailures().length == 0) {
                    return rsp.getSuccessfulShards() == 0 && rsp.getTotalShards() > 0;
                }
                // verify failures and avoid OOM
                for (ShardOperationFailedException failure : rsp.getShardFailures()) {
                    // A single shard failing with Arrow's OutOfMemoryException fails the whole
                    // response, even when 4 of 5 shards succeeded.
                    if (failure.getCause() instanceof OutOfMemoryException) {
                        return true;
                    }
                }
                // Other partial shard failures are tolerated as long as at least one shard
                // succeeded.
                return rsp.getSuccessfulShards() == 0 && rsp.getTotalShards() > 0;
            }

            @Override
            public List<Throwable> getFailures() {
                List<Throwable> failures = new ArrayList<>();
                for (ShardOperationFailedException e : rsp.getShardFailures()) {
                    // Collects the causes of the shard failures in their order; the list is empty
                    // when there were none.
                    failures.add(e.getCause());
                }
                return failures;
            }

            @Override
            public boolean isTimedOut() {
                return rsp.isTimedOut();
            }

            @Override
            public XContentBuilder writeSummary(ActionNodeResponse actionNodeResponse, XContentBuilder builder, ToXContent.Params params) throws IOException {
                builder.startObject("summary");
                builder.field("tuples_out_count", rsp.getTuplesOutCount());
                builder.byteSizeField("tuples_out_size_bytes", "tuples_out_size", rsp.getTuplesOutSize());
                builder.field("tuples_in_count", rsp.getTuplesInCount());
                builder.byteSizeField("tuples_in_size_bytes", "tuples_in_size", rsp.getTuplesInSize());
                builder.endObject();
                return builder;
            }

            @Override
            public RestStatus status() {
                // The library derives the overall status from the successful and total shard
                // counts and the shard failures.
                return RestStatus.status(rsp.getSuccessfulShards(), rsp.getTotalShards(), rsp.getShardFailures());
            }

            @Override
            public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
                return rsp.toXContent(builder, params);
            }
        };
    }

    public ActionResponseWrapper<NodesResponse<? extends NodesResponse.NodeResponse>> wrapNodesResponse(NodesResponse<? extends NodesResponse.NodeResponse> rsp) {
        return new BaseResponseWrapper<NodesResponse<? extends NodesResponse.NodeResponse>>(rsp) {
            @Override
            public boolean hasFailures() {
                // Any failed node, or an empty set of node responses, counts as a failure.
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
                return rsp.isTimedOut();
            }

            @Override
            public RestStatus status() {
                // With no failures, an empty node list maps to 503 SERVICE_UNAVAILABLE. With
                // failures, the highest failed-node status wins, starting from OK; for example,
                // failures with 404 and 500 give 500.
                if (!rsp.hasFailures()) {
                    if(rsp.getNodes().isEmpty()){
                        return RestStatus.SERVICE_UNAVAILABLE;
                    }
                    return RestStatus.OK;
                }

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
            public XContentBuilder writeSummary(ActionNodeResponse actionNodeResponse, XContentBuilder builder, ToXContent.Params params) throws IOException {
                builder.startObject("summary");
                builder.field("tuples_out_count", rsp.getTuplesOutCount());
                builder.byteSizeField("tuples_out_size_bytes", "tuples_out_size", rsp.getTuplesOutSize());
                builder.field("tuples_in_count", rsp.getTuplesInCount());
                builder.byteSizeField("tuples_in_size_bytes", "tuples_in_size", rsp.getTuplesInSize());
                builder.endObject();
                return builder;
            }

            @Override
            public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
                return rsp.toXContent(builder, params);
            }
        };
    }

    public ActionResponseWrapper<SearchResponse> wrapSearchResponse(SearchResponse rsp) {
        return new BaseResponseWrapper<SearchResponse>(rsp) {
            @Override
            public boolean hasFailures() {
                if (rsp.getShardFailures().length == 0) {
                    if (rsp.getSuccessfulShards() == 0 && rsp.getTotalShards() > 0) {
                        return true;
                    }
                    return false;
                }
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
            public XContentBuilder writeSummary(ActionNodeResponse actionNodeResponse, XContentBuilder builder, ToXContent.Params params) throws IOException {
                // incoming tuples are the sum of the children's outgoing tuples
                ObjectMapper mapper = new ObjectMapper();
                long totalTuplesOutCount = 0;
                long totalTuplesOutSize = 0;
                builder.startObject("summary");
                // The outgoing count is the total hit count, written as null when the response
                // carries no total.
                builder.field("tuples_out_count", rsp.getHits().getTotalHits() == null ? null : rsp.getHits().getTotalHits().value);
                // Each child's summary is written into a fresh JSON object and read back with
                // Jackson, so a search child recursively sums its own children first. A missing
                // field reads as 0; for example, children reporting 10 and 25 outgoing tuples give
                // tuples_in_count 35.
                for (ActionNodeResponse res : actionNodeResponse.getChildren()) {
                    XContentBuilder jsonBuilder = XContentFactory.jsonBuilder();
                    jsonBuilder.startObject();
                    jsonBuilder = res.getResponseWrapper().writeSummary(res, jsonBuilder, ToXContent.EMPTY_PARAMS);
                    jsonBuilder.endObject();
                    JsonNode node = mapper.readTree(jsonBuilder.string());
                    totalTuplesOutCount += node.path("summary").path("tuples_out_count").asLong();
                    totalTuplesOutSize += node.path("summary").path("tuples_out_size_bytes").asLong();
                }
                builder.field("tuples_in_count", totalTuplesOutCount);
                // Writes the raw byte count under tuples_in_size_bytes, plus a human-readable
                // value under tuples_in_size when the human flag is set.
                builder.byteSizeField("tuples_in_size_bytes", "tuples_in_size", totalTuplesOutSize);
                builder.endObject();
                return builder;
            }

            @Override
            public RestStatus status() {
                return RestStatus.status(rsp.getSuccessfulShards(), rsp.getTotalShards(), rsp.getShardFailures());
            }

            @Override
            public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
                return rsp.toXContent(builder, params);
            }
        };
    }

    /**
     * Stores the wrapped response and supplies a fixed JSON toString shared by all three wrappers.
     */
    private abstract static class BaseResponseWrapper<R extends ActionResponse> implements ActionResponseWrapper<R> {
        private final R response;

        private BaseResponseWrapper(R rsp) {
            this.response = rsp;
        }

        public R getResponse() {
            return response;
        }

        @Override
        public final String toString() {
            try {
                XContentBuilder builder = XContentFactory.jsonBuilder();
                builder.prettyPrint();
                // A fragment must be enclosed in an object to form valid JSON.
                if (isFragment()) {
                    builder.startObject();
                }
                toXContent(builder, ToXContent.EMPTY_PARAMS);
                if (isFragment()) {
                    builder.endObject();
                }
                return builder.string();
            } catch (Exception e) {
                return "{ \"error\" : \"" + ExceptionsHelper.detailedMessage(e) + "\"}";
            }
        }

    }


}
