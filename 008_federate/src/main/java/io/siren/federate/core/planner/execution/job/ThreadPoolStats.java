/*
 * Holds a snapshot of scheduler counters: the job slot count, queued jobs, peak and completed
 * counts for jobs and for tasks, the total task permits, and one PoolStats per slotted job. It is
 * written to and read from a transport stream field by field, in one fixed order. It renders as a
 * thread_pool object with job and task sections. Active jobs, the task queue size and active tasks
 * are not stored; they are derived from the PoolStats list each time they are read.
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
    /**
     * Maximum number of concurrently slotted jobs.
     */
    private final int permits;
    private final int queueSize;
    private final int largestJobs;
    private final long completedJobs;
    /**
     * Slots multiplied by tasks per job, computed by the scheduler.
     */
    private final int taskPermits;
    /**
     * One entry per slotted job; its size is the active job count.
     */
    private final List<PoolStats> taskPoolStats;
    private final int largestActiveTasks;
    private final long completedTasks;

    public ThreadPoolStats(
            int permits,
            int queue,
            int largest,
            long completed,
            int taskPermits,
            List<PoolStats> taskPoolStats,
            int largestActiveTasks,
            long completedTasks) {
        this.permits = permits;
        this.queueSize = queue;
        this.largestJobs = largest;
        this.completedJobs = completed;
        this.taskPermits = taskPermits;
        this.taskPoolStats = taskPoolStats;
        this.largestActiveTasks = largestActiveTasks;
        this.completedTasks = completedTasks;
    }

    /**
     * Reads must mirror writeTo exactly in order and width (int versus long); any mismatch shifts
     * every later field.
     */
    public ThreadPoolStats(StreamInput in) throws IOException {
        permits = in.readInt();
        queueSize = in.readInt();
        largestJobs = in.readInt();
        completedJobs = in.readLong();
        taskPermits = in.readInt();
        // Reads the length prefix written by writeCollection, then one PoolStats per element.
        taskPoolStats = in.readCollectionAsList(PoolStats::new);
        largestActiveTasks = in.readInt();
        completedTasks = in.readLong();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeInt(permits);
        out.writeInt(queueSize);
        out.writeInt(largestJobs);
        out.writeLong(completedJobs);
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

    public int getActiveJobs() {
        return taskPoolStats.size();
    }

    public int getLargestJobs() {
        return largestJobs;
    }

    public long getCompletedJobs() {
        return completedJobs;
    }

    public int getTaskPermits() {
        return taskPermits;
    }

    public int getTaskQueueSize() {
        // Example: entries (queue 3, active 2) and (queue 1, active 4) give a task queue of 4 here
        // and 6 active tasks below.
        return taskPoolStats.stream().mapToInt(t -> t.getQueueSize()).sum();
    }

    public int getActiveTasks() {
        return taskPoolStats.stream().mapToInt(t -> t.getActiveCount()).sum();
    }

    public int getLargestActiveTasks() {
        return largestActiveTasks;
    }

    public long getCompletedTasks() {
        return completedTasks;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject(Fields.THREAD_POOL_KEY);
        builder.startObject(Fields.JOB_KEY);
        builder.field(Fields.PERMITS_KEY, getPermits());
        builder.field(Fields.QUEUE_KEY, getQueueSize());
        builder.field(Fields.ACTIVE_KEY, getActiveJobs());
        builder.field(Fields.LARGEST_KEY, getLargestJobs());
        builder.field(Fields.COMPLETED_KEY, getCompletedJobs());
        builder.endObject();
        builder.startObject(Fields.TASK_KEY);
        builder.field(Fields.PERMITS_KEY, getTaskPermits());
        builder.field(Fields.QUEUE_KEY, getTaskQueueSize());
        builder.field(Fields.ACTIVE_KEY, getActiveTasks());
        builder.field(Fields.LARGEST_KEY, getLargestActiveTasks());
        builder.field(Fields.COMPLETED_KEY, getCompletedTasks());
        builder.endObject();
        builder.endObject();
        return builder;
    }

    /**
     * Per-job pair filled from the job monitor's pending and running counts.
     */
    public static class PoolStats implements Writeable {
        private final int queueSize;
        private final int activeCount;

        public PoolStats(int queue, int active) {
            this.queueSize = queue;
            this.activeCount = active;
        }

        /**
         * Field order mirrors writeTo.
         */
        public PoolStats(StreamInput in) throws IOException {
            queueSize = in.readInt();
            activeCount = in.readInt();
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            out.writeInt(queueSize);
            out.writeInt(activeCount);
        }

        public int getQueueSize() {
            return queueSize;
        }

        public int getActiveCount() {
            return activeCount;
        }
    }

    /**
     * Keys reused by both the job and the task sections of toXContent.
     */
    static final class Fields {
        static final String THREAD_POOL_KEY = "thread_pool";
        static final String JOB_KEY = "job";
        static final String TASK_KEY = "task";
        static final String PERMITS_KEY = "permits";
        static final String QUEUE_KEY = "queue";
        static final String ACTIVE_KEY = "active";
        static final String LARGEST_KEY = "largest";
        static final String COMPLETED_KEY = "completed";
    }
}
