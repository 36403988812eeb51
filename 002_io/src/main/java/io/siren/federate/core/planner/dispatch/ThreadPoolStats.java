/*
 * Carries a point-in-time snapshot of job and task admission figures between nodes, and renders it
 * as a thread_pool object with job and task sections. The job figures and the task peak and
 * completion totals are stored as given. Task queue and active counts are summed over the per-job
 * TaskPoolStats list, and the job active count is that list's size. The stream constructor and
 * writeTo must keep the same field order, because the stream carries no field names.
 */
package io.siren.federate.core.planner.dispatch;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class ThreadPoolStats implements Writeable, ToXContent {

    private final int permits;
    private final int queue;
    private final int largest;
    private final long completed;
    private final int taskPermits;
    private final List<TaskPoolStats> poolStats;
    private final int largestActive;
    private final long completedTasks;

    public ThreadPoolStats(int permits, int queue, int largest, long completed,
                           int taskPermits, List<TaskPoolStats> taskPoolStats, int largestActiveTasks, long completedTasks) {
        this.permits = permits;
        this.queue = queue;
        this.largest = largest;
        this.completed = completed;
        this.taskPermits = taskPermits;
        this.poolStats = taskPoolStats;
        this.largestActive = largestActiveTasks;
        this.completedTasks = completedTasks;
    }

    /**
     * Reads in exactly the order writeTo writes. Swapping two reads would silently put one value
     * into another field, since ints and longs carry no tags.
     */
    public ThreadPoolStats(StreamInput in) throws IOException {
        permits = in.readInt();
        queue = in.readInt();
        largest = in.readInt();
        completed = in.readLong();

        taskPermits = in.readInt();
        // Reads the element count that writeCollection wrote, then builds one TaskPoolStats per
        // element through its stream constructor.
        poolStats = in.readCollectionAsList(ThreadPoolStats.TaskPoolStats::new);
        largestActive = in.readInt();
        completedTasks = in.readLong();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeInt(permits);
        out.writeInt(queue);
        out.writeInt(largest);
        out.writeLong(completed);

        out.writeInt(taskPermits);
        out.writeCollection(poolStats);
        out.writeInt(largestActive);
        out.writeLong(completedTasks);
    }

    public int getPermits() {
        return permits;
    }

    public int getQueue() {
        return queue;
    }

    /**
     * There is one list entry per job that was active when the snapshot was taken, so this is
     * reported as the job section's active count.
     */
    public int getPoolCount() {
        return poolStats.size();
    }

    public int getLargest() {
        return largest;
    }

    public long getCompleted() {
        return completed;
    }

    public int getTaskPermits() {
        return taskPermits;
    }

    /**
     * Sums across jobs. For example, two jobs with task queues of 2 and 3 give 5, and an empty
     * list gives 0.
     */
    public int getTaskQueue() {
        return poolStats.stream().mapToInt(taskPoolStats -> taskPoolStats.getQueue()).sum();
    }

    public int getTaskActive() {
        return poolStats.stream().mapToInt(taskPoolStats -> taskPoolStats.getActive()).sum();
    }

    public int getTaskLargest() {
        return largestActive;
    }

    public long getTaskCompleted() {
        return completedTasks;
    }

    /**
     * The resulting shape is {"thread_pool":{"job":{...},"task":{...}}}. Because startObject with
     * a name writes a named field, the caller must already have an object open.
     */
    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject(XContentFields.THREAD_POOL);
            builder.startObject(XContentFields.JOB);
                builder.field(XContentFields.PERMITS, getPermits());
                builder.field(XContentFields.QUEUE, getQueue());
                // Job active is the number of per-job task entries, not a separately stored
                // counter.
                builder.field(XContentFields.ACTIVE, getPoolCount());
                builder.field(XContentFields.LARGEST, getLargest());
                builder.field(XContentFields.COMPLETED, getCompleted());
            builder.endObject();

            builder.startObject(XContentFields.TASK);
                builder.field(XContentFields.PERMITS, getTaskPermits());
                builder.field(XContentFields.QUEUE, getTaskQueue());
                builder.field(XContentFields.ACTIVE, getTaskActive());
                builder.field(XContentFields.LARGEST, getTaskLargest());
                builder.field(XContentFields.COMPLETED, getTaskCompleted());
            builder.endObject();
        builder.endObject();
        return builder;
    }

    /**
     * Queue length and active count of one job's task limiter. They are written and read as two
     * ints in queue, active order.
     */
    public static class TaskPoolStats implements Writeable {
        private final int queue;
        private final int active;

        public TaskPoolStats(int queue, int active) {
            this.queue = queue;
            this.active = active;
        }

        public TaskPoolStats(StreamInput in) throws IOException {
            queue = in.readInt();
            active = in.readInt();
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            out.writeInt(queue);
            out.writeInt(active);
        }

        public int getQueue() {
            return queue;
        }

        public int getActive() {
            return active;
        }
    }

    /**
     * Field names shared by the job and task sections, so both sections expose the same five keys.
     */
    static final class XContentFields {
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
