/*
 * Per-job buffer manager whose allocator is a child of the root manager's allocator; it in turn
 * creates and looks up task buffer managers keyed by task id. Both task operations throw
 * BufferManagerClosedException once this manager is closed, and creating an existing task id or
 * fetching an unknown one throws BufferException.
 */
package io.siren.federate.core.io.memory;

import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;

/**
 * A {@link JobBufferManager} allocates buffers from the job context.
 */
public class JobBufferManager extends BufferManager {

  private final Settings settings;

  /**
   * Declared with a default of 0, but the constructor reads the key directly and falls back to the
   * parent's limit when the key is unset.
   */
  public static final Setting<Long> JOB_LIMIT_SETTING = Setting.longSetting("siren.memory.job.limit", 0,
      0, Setting.Property.NodeScope);

  public JobBufferManager(String jobId, RootBufferManager parent, Settings settings) {
    super(parent.createChildAllocator(
        jobId,
        0,
        settings.getAsLong(JOB_LIMIT_SETTING.getKey(), parent.getLimit())
    ), parent);
    this.settings = settings;
  }

  /**
   * After inserting the new manager, returns it by looking it up again through
   * getTaskBufferManager.
   */
  public TaskBufferManager createTaskBufferManager(String taskId) {
    if (isClosed()) {
      throw new BufferManagerClosedException("Unable to create task buffer manager: job buffer manager is closed");
    }
    if (!children.containsKey(taskId)) {
      children.put(taskId, new TaskBufferManager(taskId, this, settings));
      return getTaskBufferManager(taskId);
    } else {
      throw new BufferException("Buffer manager for task {} already exists", taskId);
    }
  }

  public TaskBufferManager getTaskBufferManager(String taskId) {
    if (isClosed()) {
      throw new BufferManagerClosedException("Unable to retrieve task buffer manager: job buffer manager is closed");
    }
    if (children.containsKey(taskId)) {
      return (TaskBufferManager) children.get(taskId);
    } else {
      throw new BufferException("Buffer manager for task {} does not exist", taskId);
    }
  }

  /**
   * Appends job(allocated/limit) in bytes to the parent's description, for example ",
   * job(1024/4096)".
   */
  @Override
  protected String describeSelf() {
    StringBuilder builder = new StringBuilder();
    builder.append(parent.describeSelf());
    builder.append(", ");
    builder.append(String.format("job(%d/%d)", getAllocatedMemory(), getLimit()));
    return builder.toString();
  }

}
