/*
 * Per-task buffer manager whose allocator is a child of its job manager's allocator, capped by
 * siren.memory.task.limit when that key is set and otherwise by the job's limit.
 */
package io.siren.federate.core.io.memory;

import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;

/**
 * A {@link TaskBufferManager} allocates buffers from the task context.
 */
public class TaskBufferManager extends BufferManager {

  public static final Setting<Long> TASK_LIMIT_SETTING = Setting.longSetting("siren.memory.task.limit", 0,
      0, Setting.Property.NodeScope);

  /**
   * Creating the child allocator throws BufferManagerClosedException if the job manager is already
   * closed.
   */
  public TaskBufferManager(String taskId, JobBufferManager parent, Settings settings) {
    super(parent.createChildAllocator(
        taskId,
        0,
        settings.getAsLong(TASK_LIMIT_SETTING.getKey(), parent.getLimit())
    ), parent);
  }

  /**
   * Appends task(allocated/limit) in bytes to the job's description, for example ", task(0/4096)".
   */
  @Override
  protected String describeSelf() {
    StringBuilder builder = new StringBuilder();
    builder.append(parent.describeSelf());
    builder.append(", ");
    builder.append(String.format("task(%d/%d)", getAllocatedMemory(), getLimit()));
    return builder.toString();
  }

}
