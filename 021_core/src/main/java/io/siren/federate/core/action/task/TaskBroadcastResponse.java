/*
 * Broadcast response in which every shard response carries a TaskReport. The top-level metrics are
 * folded from the shard responses held by the base class: byte, document, search and time figures
 * are summed, and the task counts as cancelled if any shard was. `toXContent` renders only the
 * standard shard header. Shard responses send their report over the wire after the base shard
 * fields.
 */
package io.siren.federate.core.action.task;

import io.siren.federate.core.task.CancellableTaskReport;
import io.siren.federate.core.task.TaskReport;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.support.DefaultShardOperationFailedException;
import org.elasticsearch.action.support.broadcast.BroadcastShardResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.rest.action.RestActions;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

import io.siren.federate.core.action.support.FederateBroadcastResponse;

/**
 * Base class for federate broadcast responses
 */
public abstract class TaskBroadcastResponse<R extends TaskReport, T extends TaskBroadcastResponse.TaskShardResponse<R>> extends FederateBroadcastResponse<T>
        implements TaskMetricsProvider {
    /**
     * Only total, successful and failed counts and the failures reach the base class;
     * skippedShards is not stored.
     */
    protected TaskBroadcastResponse(int totalShards, int successfulShards, int failedShards, int skippedShards,
            List<DefaultShardOperationFailedException> shardFailures) {
        super(totalShards, successfulShards, failedShards, shardFailures);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // The object holds only the shard header; per-shard reports and metrics are not rendered.
        builder.startObject();
        buildHeader(builder, params);
        builder.endObject();
        return builder;
    }

    public void buildHeader(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // The skipped count in the header is always written as 0.
        RestActions.buildBroadcastShardsHeader(
                builder,
                params,
                getTotalShards(),
                getSuccessfulShards(),
                0,
                getFailedShards(),
                getShardFailures());
    }

    @Override
    public boolean isCancelled() {
        // True as soon as one shard reports cancellation; with no shard responses the answer is
        // false.
        return shardResponses.stream()
                .anyMatch(TaskBroadcastResponse.TaskShardResponse::isCancelled);
    }

    @Override
    public long getBytesRead() {
        // Totals across shards, so two shards reading 100 and 250 bytes give 350; with no shard
        // responses the total is 0.
        return shardResponses.stream()
                .mapToLong(TaskBroadcastResponse.TaskShardResponse::getBytesRead)
                .sum();
    }

    @Override
    public long getDocumentCount() {
        return shardResponses.stream()
                .mapToLong(TaskBroadcastResponse.TaskShardResponse::getDocumentCount)
                .sum();
    }

    @Override
    public long getTookNanos() {
        // A sum of each shard's time, not elapsed time: two shards that each took 5 ms report 10
        // ms even if they ran in parallel.
        return shardResponses.stream()
                .mapToLong(TaskBroadcastResponse.TaskShardResponse::getTookNanos)
                .sum();
    }

    @Override
    public long getSearchCount() {
        return shardResponses.stream()
                .mapToLong(TaskBroadcastResponse.TaskShardResponse::getSearchCount)
                .sum();
    }

    public static abstract class TaskShardResponse<R extends TaskReport> extends BroadcastShardResponse implements TaskMetricsProvider {
        /**
         * Stays null until `setTaskReport` or the stream constructor sets it; the metric getters
         * below dereference it without a check.
         */
        protected R taskReport;

        protected TaskShardResponse(ShardId shardId) {
            super(shardId);
        }

        protected TaskShardResponse(StreamInput in) throws IOException {
            super(in);
            // An unchecked cast: the report read must be of type R, which holds only if the writer
            // stored a report of that type.
            this.taskReport = (R) TaskReport.readReport(in);
        }

        public void setTaskReport(R taskReport) {
            this.taskReport = taskReport;
        }

        public R getTaskReport() {
            return taskReport;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            // Writes the base shard fields first and then the report, the same order the stream
            // constructor reads them.
            TaskReport.writeReport(taskReport, out);
        }

        @Override
        public boolean isCancelled() {
            // A report that does not support cancellation is treated as not cancelled.
            if (taskReport instanceof CancellableTaskReport) {
                return ((CancellableTaskReport) taskReport).isCancelled();
            }
            return false;
        }

        @Override
        public long getBytesRead() {
            return taskReport.getBytesRead();
        }

        @Override
        public long getDocumentCount() {
            return taskReport.getDocumentCount();
        }

        @Override
        public long getTookNanos() {
            return taskReport.getTookNanos();
        }

        @Override
        public long getSearchCount() {
            return taskReport.getSearchCount();
        }
    }

}
