/*
 * A point-in-time snapshot of job and task pool counters that can be sent between nodes through
 * Writeable. It renders as a thread_pool object with job and task sub-objects. The active job
 * count and the task queue and active totals are not stored; they are derived from the per-job
 * PoolStats list. The stream constructor must read fields in exactly the order writeTo writes
 * them.
 */
package io.siren.federate.core.planner.execution;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Job-level values are permits, queue, largest and completed. Task-level values are taskPermits,
 * the per-job list, largestActiveTasks and completedTasks.
 */
public class ThreadPoolStats implements Writeable, ToXContent {

  private final int permits;
  private final int queue;
  private final int largest;
  private final long completed;
  private final int taskPermits;
  private final List<PoolStats> taskPoolStats;
  private final int largestActiveTasks;
  private final long completedTasks;

  public ThreadPoolStats(int permits, int queue, int largest, long completed, int taskPermits, List<PoolStats> taskPoolStats, int largestActiveTasks, long completedTasks) {
    this.permits = permits;
    this.queue = queue;
    this.largest = largest;
    this.completed = completed;
    this.taskPermits = taskPermits;
    this.taskPoolStats = taskPoolStats;
    this.largestActiveTasks = largestActiveTasks;
    this.completedTasks = completedTasks;
  }

  /**
   * Reads in the same order writeTo writes: four job values, then task permits, the list, the task
   * peak and the completed tasks. A change to one side needs the same change to the other.
   */
  public ThreadPoolStats(StreamInput in) throws IOException {
    permits = in.readInt();
    queue = in.readInt();
    largest = in.readInt();
    completed = in.readLong();
    taskPermits = in.readInt();
    // Each element is rebuilt with the PoolStats stream constructor, in the order the writer's
    // collection produced them.
    taskPoolStats = in.readCollectionAsList(PoolStats::new);
    largestActiveTasks = in.readInt();
    completedTasks = in.readLong();
  }

  @Override
  public void writeTo(StreamOutput out) throws IOException {
    out.writeInt(permits);
    out.writeInt(queue);
    out.writeInt(largest);
    out.writeLong(completed);

    out.writeInt(taskPermits);
    // The list is written with its size followed by each element's writeTo.
    out.writeCollection(taskPoolStats);
    out.writeInt(largestActiveTasks);
    out.writeLong(completedTasks);
  }

  /**
   * Key names for the XContent output; JOB and TASK name the two sub-objects inside THREAD_POOL.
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

  public int getPermits() {
    return permits;
  }

  public int getQueue() {
    return queue;
  }

  /**
   * The number of list entries, one per running pooled job as built by the executor's getStats.
   */
  public int getActive() {
    return taskPoolStats.size();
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

  public int getTaskQueue() {
    // Sums the queued tasks over all jobs. For example, entries (queue 2, active 3) and (queue 0,
    // active 1) give a task queue of 2.
    return taskPoolStats.stream().mapToInt(taskPoolStats -> taskPoolStats.getQueue()).sum();
  }

  public int getTaskActive() {
    // With the same entries, the total of active tasks is 3 + 1 = 4.
    return taskPoolStats.stream().mapToInt(taskPoolStats -> taskPoolStats.getActive()).sum();
  }

  public int getTaskLargest() {
    return largestActiveTasks;
  }

  public long getTaskCompleted() {
    return completedTasks;
  }

  @Override
  public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
    // The job and task sub-objects hold the same five keys, so both levels are reported in the
    // same shape.
    builder.startObject(Fields.THREAD_POOL);

    builder.startObject(Fields.JOB);
    builder.field(Fields.PERMITS, getPermits());
    builder.field(Fields.QUEUE, getQueue());
    builder.field(Fields.ACTIVE, getActive());
    builder.field(Fields.LARGEST, getLargest());
    builder.field(Fields.COMPLETED, getCompleted());
    builder.endObject();

    builder.startObject(Fields.TASK);
    builder.field(Fields.PERMITS, getTaskPermits());
    builder.field(Fields.QUEUE, getTaskQueue());
    builder.field(Fields.ACTIVE, getTaskActive());
    builder.field(Fields.LARGEST, getTaskLargest());
    builder.field(Fields.COMPLETED, getTaskCompleted());
    builder.endObject();

    builder.endObject();

    return builder;
  }

  /**
   * The queued and running task counts of a single job's limiter at the time of the snapshot.
   */
  public static class PoolStats implements Writeable {

    private final int queue;
    private final int active;

    public PoolStats(int queue, int active) {
      this.queue = queue;
      this.active = active;
    }

    /**
     * Reads queue then active, matching writeTo.
     */
    public PoolStats(StreamInput in) throws IOException {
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
}
