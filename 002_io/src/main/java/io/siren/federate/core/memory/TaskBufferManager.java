package io.siren.federate.core.memory;

import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;

/**
 * Task-scoped memory manager. These are created by {@link JobBufferManager} for
 * each task in a particular job.
 */
public class TaskBufferManager extends ManagedBufferManager {
	/** Default per-task allocation limit (bytes). */
	public static final Setting<Long> TASK_LIMIT_SETTING = Setting.longSetting("siren.memory.task.limit", 0L,
			0L, Setting.Property.NodeScope);

	/**
	 * Constructs a task-scoped {@link ManagedBufferManager}.
	 * 
	 * @param taskId   The ID of the associated task that owns the memory allocated
	 *                 by this manager.
	 * @param parent   The parent manager for the task-level manager.
	 * @param settings Settings.
	 */
	public TaskBufferManager(String taskId, JobBufferManager parent, Settings settings) {
		// create the child allocator and pass to parent constructor
		super(parent.createChildAllocator(taskId, 0L,
				settings.getAsLong(TASK_LIMIT_SETTING.getKey(), parent.getLimit())), parent);
	}

	@Override
	protected String getAllocationSummary() {
		// The summary appends this task to the chain from the parents, for example "root(100/200),
		// job(40/50), task(8/16)". The task limit comes from siren.memory.task.limit, otherwise
		// from the job limit.
		StringBuilder builder = new StringBuilder();
		builder.append(this.parentManager.getAllocationSummary());
		builder.append(", ");
		builder.append(
				String.format("task(%d/%d)", getAllocatedMemory(), getLimit()));

		return builder.toString();
	}
}
