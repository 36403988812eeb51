/*
 * Broadcast response whose per-shard entries each hold a TaskReport and whose progress metrics are
 * sums over those entries. Shard entries are read through the subclass's readShards while the base
 * stream constructor runs, and each ShardResponse reads and writes its report with
 * TaskReport.readReport and writeReport. toXContent renders only the standard _shards header, so
 * the per-shard reports are not part of the JSON.
 */
package io.siren.federate.core.action.task;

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

import io.siren.federate.core.action.support.BroadcastShardsResponse;
import io.siren.federate.core.task.TimeoutTaskReport;
import io.siren.federate.core.task.TaskReport;

/**
 * Broadcast response for federate.
 *
 * @param <R> Task report type.
 * @param <T> Shard response type that carries the task report.
 */
public abstract class FederateBroadcastResponse<R extends TaskReport, T extends FederateBroadcastResponse.ShardResponse<R>> extends BroadcastShardsResponse<T>
        implements TaskMetrics {

    /**
     * Called during construction of the base class, before this subclass's fields are initialised.
     */
    protected abstract List<T> readShards(StreamInput in) throws IOException;

    protected FederateBroadcastResponse(int totalShards, int successfulShards, int failedShards, int skippedShards,
                                        List<DefaultShardOperationFailedException> shardFailures) {
        super(totalShards, successfulShards, failedShards, shardFailures);
    }

    protected FederateBroadcastResponse(StreamInput in) throws IOException {
        super(in);
    }

    @Override
    protected List<T> readShardResponses(StreamInput in) throws IOException {
        return readShards(in);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();

        writeBroadcastHeader(builder, params);

        builder.endObject();

        return builder;
    }

    public void writeBroadcastHeader(XContentBuilder builder, ToXContent.Params params) throws IOException {
        RestActions.buildBroadcastShardsHeader(builder, params, getTotalShards(), getSuccessfulShards(), 0, getFailedShards(), getShardFailures());
    }

    @Override
    public boolean isAborted() {
        // True when any shard's report is a TimeoutTaskReport that timed out; false when there are
        // no shard responses.
        return shardResponses.stream().anyMatch(ShardResponse::isAborted);
    }

    @Override
    public long getTaskCount() {
        // Sums over the shards, so shard counts of 3 and 5 give 8, and an empty list gives 0.
        return shardResponses.stream().mapToLong(ShardResponse::getTaskCount).sum();
    }

    @Override
    public long getCompletedCount() {
        return shardResponses.stream().mapToLong(ShardResponse::getCompletedCount).sum();
    }

    @Override
    public long getRunningCount() {
        return shardResponses.stream().mapToLong(ShardResponse::getRunningCount).sum();
    }

    @Override
    public long getPendingCount() {
        return shardResponses.stream().mapToLong(ShardResponse::getPendingCount).sum();
    }

    /**
     * Encapsulates the shard execution report.
     *
     * @param <R> Task report type.
     */
    public static abstract class ShardResponse<R extends TaskReport> extends BroadcastShardResponse implements TaskMetrics {

        protected R taskReport;

        protected ShardResponse(ShardId shardId) {
            super(shardId);
        }

        protected ShardResponse(StreamInput in) throws IOException {
            super(in);

            // readReport decides the report type from the stream. The cast to R is unchecked, so a
            // mismatched report surfaces only where R is used.
            taskReport = (R) TaskReport.readReport(in);
        }

        public void setTaskReport(R taskReport) {
            this.taskReport = taskReport;
        }

        public R getTaskReport() {
            return this.taskReport;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);

            // Must stay the counterpart of readReport in the stream constructor.
            TaskReport.writeReport(taskReport, out);
        }

        @Override
        public boolean isAborted() {
            // Only timeout-aware reports can mark a shard as aborted; any other report type counts
            // as not aborted.
            if (taskReport instanceof TimeoutTaskReport) {
                return ((TimeoutTaskReport) taskReport).isTimedOut();
            } else {
                return false;
            }
        }

        /**
         * These metric getters read taskReport directly, so setTaskReport must have been called
         * first. The task count is the report's data-out count, completed is its data-out size,
         * running is its data-in count and pending is its data-in size.
         */
        @Override
        public long getTaskCount() {
            return taskReport.getDataOutCount();
        }

        @Override
        public long getCompletedCount() {
            return taskReport.getDataOutSize();
        }

        @Override
        public long getRunningCount() {
            return taskReport.getDataInCount();
        }

        @Override
        public long getPendingCount() {
            return taskReport.getDataInSize();
        }

    }

}
