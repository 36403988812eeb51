/*
 * Wraps any action response in a TaskResult, picking failures, timeout and status from the
 * concrete response type. SearchResponse uses its own timeout flag and status, and writes a short
 * summary as XContent. Broadcast and nodes responses give their shard or node failures and derive
 * a status from them. Every type other than SearchResponse counts as timed out only when it
 * reports aborted task metrics. All results share the Result holder.
 */
package io.siren.federate.core.planner.execution.task;

import io.siren.federate.core.action.task.TaskMetrics;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.ExceptionsHelper;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.broadcast.BaseBroadcastResponse;
import org.elasticsearch.action.support.nodes.BaseNodesResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Turns the responses of the actions that task nodes run into task results. Searches, broadcast
 * and nodes responses report their shard or node failures; the others have none. A response that
 * reports task metrics has timed out when its tasks were aborted.
 */
public final class TaskResultAdapters {

    /**
     * The adapter keeps no state, so one shared instance serves all callers.
     */
    private static final TaskResultAdapters INSTANCE = new TaskResultAdapters();

    private TaskResultAdapters() {
    }

    public static TaskResultAdapters getInstance() {
        return INSTANCE;
    }

    /**
     * The first matching branch wins, so a response type is tested in order: search, broadcast,
     * nodes, then the fallback.
     */
    public <R extends ActionResponse> TaskResult<R> adapt(R response) {
        if (response instanceof SearchResponse search) {
            List<Throwable> failures = Arrays.stream(search.getShardFailures()).map(f -> f.getCause()).toList();
            // Unlike the other branches, timeout comes from the search's own flag and not from
            // task metrics.
            return new Result<>(response, failures, search.isTimedOut(), search.status()) {
                @Override
                public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
                    builder.startObject();
                    builder.field("took_in_millis", search.getTook().millis());
                    builder.field("total_shards", search.getTotalShards());
                    builder.field("successful_shards", search.getSuccessfulShards());
                    builder.field("failed_shards", search.getFailedShards());
                    // Total hits is null when the search did not track it, so the field is left
                    // out instead of failing.
                    if (search.getHits().getTotalHits() != null) {
                        builder.field("total_hits", search.getHits().getTotalHits().value);
                    }
                    return builder.endObject();
                }
            };
        } else if (response instanceof BaseBroadcastResponse broadcast) {
            List<Throwable> failures = Arrays.stream(broadcast.getShardFailures()).map(f -> f.getCause()).toList();
            // The status is derived from the successful and total shard counts and the shard
            // failures.
            return new Result<>(response, failures, isAborted(response),
                    RestStatus.status(broadcast.getSuccessfulShards(), broadcast.getTotalShards(), broadcast.getShardFailures()));
        } else if (response instanceof BaseNodesResponse<?> nodes) {
            List<Throwable> failures = nodes.failures().stream().map(f -> (Throwable) f).toList();
            // With node failures, the status comes from the first one only; for example, three
            // failed nodes report the status of the first listed failure.
            return new Result<>(response, failures, isAborted(response),
                    failures.isEmpty() ? RestStatus.OK : ExceptionsHelper.status(nodes.failures().get(0)));
        }
        // The fallback has no failures and is always OK, though it can still time out through
        // aborted metrics.
        return new Result<>(response, Collections.emptyList(), isAborted(response), RestStatus.OK);
    }

    private static boolean isAborted(ActionResponse response) {
        // False for any response that does not carry task metrics.
        return response instanceof TaskMetrics metrics && metrics.isAborted();
    }

    private static class Result<R extends ActionResponse> implements TaskResult<R> {
        private final R response;
        private final List<Throwable> failures;
        private final boolean timedOut;
        private final RestStatus status;

        Result(R response, List<Throwable> failures, boolean timedOut, RestStatus status) {
            this.response = response;
            this.failures = failures;
            this.timedOut = timedOut;
            this.status = status;
        }

        @Override
        public R getResponse() {
            return response;
        }

        @Override
        public List<Throwable> getFailures() {
            return failures;
        }

        @Override
        public boolean hasTimedOut() {
            return timedOut;
        }

        @Override
        public RestStatus getStatus() {
            return status;
        }

        /**
         * The response itself when it can write XContent, otherwise its type.
         */
        @Override
        public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
            // ToXContentObject is tested before ToXContent because it writes its own enclosing
            // object; wrapping it again would nest two objects.
            if (response instanceof ToXContentObject object) {
                return object.toXContent(builder, params);
            }
            builder.startObject();
            if (response instanceof ToXContent fragment) {
                fragment.toXContent(builder, params);
            } else {
                builder.field("type", response.getClass().getSimpleName());
            }
            return builder.endObject();
        }

        @Override
        public String toString() {
            // A compact form for logs that gives the failure count and not the failures
            // themselves.
            return response.getClass().getSimpleName() + "[status=" + status + ", failures=" + failures.size() + ", timed_out=" + timedOut + "]";
        }
    }
}
