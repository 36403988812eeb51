/*
 * Serializable snapshot of the planner scheduler's job and task counters. It is built either from
 * values or from a stream, and it is written back in the same field order. It is rendered as a
 * thread_pool object with a job section and a task section. Each per-job PoolStats entry carries
 * queued and active task counts, which the task section sums.
 */
package io.siren.federate.core.planner.execution.job;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class ThreadPoolStats implements Writeable, ToXContent {

    private final int permits;
    private final int queueSize;
    private final int largestPoolSize;
    private final long completed;
    private final int taskPermits;
    private final List<PoolStats> taskPoolStats;
    private final int largestActiveTasks;
    private final long completedTasks;

    /**
     * Argument order: job slots, queue length, largest running count, completed jobs, then task
     * permits, per-job stats, largest active tasks and completed tasks.
     */
    public ThreadPoolStats(int permits, int queue, int largest, long completed,
                           int taskPermits, List<PoolStats> taskPoolStats,
                           int largestActiveTasks, long completedTasks) {
        this.permits = permits;
        this.queueSize = queue;
        this.largestPoolSize = largest;
        this.completed = completed;
        this.taskPermits = taskPermits;
        this.taskPoolStats = taskPoolStats;
        this.largestActiveTasks = largestActiveTasks;
        this.completedTasks = completedTasks;
    }

    /**
     * Reads fields in exactly the order writeTo writes them; changing one order without the other
     * misreads every field after the change.
     */
    public ThreadPoolStats(final StreamInput in) throws IOException {
        permits = in.readInt();
        queueSize = in.readInt();
        largestPoolSize = in.readInt();
        completed = in.readLong();
        taskPermits = in.readInt();
        // Each element is read through the PoolStats stream constructor, matching writeCollection
        // in writeTo.
        taskPoolStats = in.readCollectionAsList(PoolStats::new);
        largestActiveTasks = in.readInt();
        completedTasks = in.readLong();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeInt(permits);
        out.writeInt(queueSize);
        out.writeInt(largestPoolSize);
        out.writeLong(completed);
        out.writeInt(taskPermits);
        out.writeCollection(taskPoolStats);
        out.writeInt(largestActiveTasks);
        out.writeLong(completedTasks);
    }

    public int getPermits() {
        return permits;
    }

    public int getQueueSize() {
        return queueSize;
    }

    /**
     * Counts the per-job entries, i.e. jobs running when the snapshot was taken; toXContent
     * reports it as the job section's active field.
     */
    public int getTaskPoolCount() {
        return taskPoolStats.size();
    }

    public int getLargestPoolSize() { return  largestPoolSize; }

    public long getCompleted() {
        return completed;
    }

    public int getTaskPermits() {
        return taskPermits;
    }

    public int getTaskQueue() {
        // Sums queued tasks over all jobs; e.g. entries (3, 1) and (2, 2) give a queue of 5.
        return taskPoolStats.stream().mapToInt(t -> t.getQueue()).sum();
    }

    public int getTaskActive() {
        // Same sum over active counts; the entries above give 3.
        return taskPoolStats.stream().mapToInt(t -> t.getActiveCount()).sum();
    }

    public int getTaskLargest() {
        return largestActiveTasks;
    }

    public long getTaskCompleted() {
        return completedTasks;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject("thread_pool");
        {
            builder.startObject(Fields.JOB);
            builder.field(Fields.PERMITS, getPermits());
            builder.field(Fields.QUEUE, getQueueSize());
            builder.field(Fields.ACTIVE, getTaskPoolCount());
            builder.field(Fields.LARGEST, getLargestPoolSize());
            builder.field(Fields.COMPLETED, getCompleted());
            builder.endObject();
            builder.startObject(Fields.TASK);
            builder.field(Fields.PERMITS, getTaskPermits());
            builder.field(Fields.QUEUE, getTaskQueue());
            builder.field(Fields.ACTIVE, getTaskActive());
            builder.field(Fields.LARGEST, getTaskLargest());
            builder.field(Fields.COMPLETED, getTaskCompleted());
            builder.endObject();
        }
        builder.endObject();
        return builder;
    }

    /**
     * Per-job pair of queued and active task counts, serialized as two ints in that order.
     */
    public static class PoolStats implements Writeable {
        private final int queueSize;
        private final int activeCount;

        public PoolStats(int queue, int active) {
            this.queueSize = queue;
            this.activeCount = active;
        }

        public PoolStats(final StreamInput in) throws IOException {
            queueSize = in.readInt();
            activeCount = in.readInt();
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            out.writeInt(queueSize);
            out.writeInt(activeCount);
        }

        public int getQueue() { return queueSize; }

        public int getActiveCount() { return activeCount; }
    }

    /**
     * JSON field names used by toXContent; the job and task sections share the same five leaf
     * names.
     */
    static final class Fields {
        static final String THREAD_POOL = "thread_pool";
        static final String JOB = "job";
        static final String TASK = "task";
        static final String PERMITS = "permits";
        static final String QUEUE = "queue";
        static final String ACTIVE = "active";
        static final String LARGEST = "largest";
        static final String COMPLETED = "completed";
    }

}
