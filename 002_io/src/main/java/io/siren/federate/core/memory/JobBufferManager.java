package io.siren.federate.core.memory;

import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;

/**
 * Job-scoped memory manager. Children of this manager are those created for all
 * tasks in a particular job. These managers are created by the
 * {@link RootBufferManager}
 */
public class JobBufferManager extends ManagedBufferManager {
	/** Default per-job allocation limit (bytes). */
	public static final Setting<Long> JOB_LIMIT_SETTING = Setting.longSetting("siren.memory.job.limit",
			0L, 0L, Setting.Property.NodeScope);

	/**
	 * Constructs a new job-scoped {@link ManagedBufferManager}.
	 * 
	 * @param jobId    The ID of the associated job that owns memory allocated by
	 *                 this manager object.
	 * @param parent   The parent manager object.
	 * @param settings Settings.
	 */
	public JobBufferManager(String jobId, RootBufferManager parent, Settings settings) {
		// create the allocator and pass to parent constructor
		super(
				parent.createChildAllocator(jobId, 0L,
						settings.getAsLong(JOB_LIMIT_SETTING.getKey(), parent.getLimit())),
				parent);
		// The job limit comes from siren.memory.job.limit when that setting is present, otherwise
		// from the parent limit. The settings are kept for the task managers created here.
		this.settings = settings;
	}

	/**
	 * Creates a new task-scoped {@link ManagedBufferManager}.
	 * 
	 * @param taskId Task ID.
	 * @return New manager for use by a Task.
	 */
	public TaskBufferManager createTaskManager(String taskId) {
		if (isClosed()) {
			throw new ManagerClosedException(
					"Unable to create task buffer manager: job buffer manager is closed");
		}

		// An existing task ID is rejected, so a registered manager is never replaced.
		if (this.childManagers.containsKey(taskId)) {
			throw new ManagerLookupException("Buffer manager for task {} already exists", taskId);
		}
		this.childManagers.put(taskId, new TaskBufferManager(taskId, this, this.settings));
		// Returns the instance just stored, through the same lookup and closed check as other
		// callers.
		return getTaskManager(taskId);
	}

	/**
	 * Returns memory manager associated with a given task ID.
	 * 
	 * @param taskId Task ID.
	 * @return The {@link TaskBufferManager} associated with the task.
	 */
	public TaskBufferManager getTaskManager(String taskId) {
		if (isClosed()) {
			throw new ManagerClosedException(
					"Unable to retrieve task buffer manager: job buffer manager is closed");
		}

		if (this.childManagers.containsKey(taskId)) {
			return (TaskBufferManager) this.childManagers.get(taskId);
		} else {
			throw new ManagerLookupException("Buffer manager for task {} does not exist", taskId);
		}
	}

	/**
	 * Returns descriptive string showing allocated of this and parent managers.
	 */
	@Override
	protected String getAllocationSummary() {
		StringBuilder builder = new StringBuilder();
		// The summary chains through the parents, for example "root(100/200), job(40/50)" as
		// allocated/limit pairs.
		builder.append(this.parentManager.getAllocationSummary());
		builder.append(", ");
		builder.append(
				String.format("job(%d/%d)", getAllocatedMemory(), getLimit()));

		return builder.toString();
	}

	/**
	 * Settings.
	 */
	private final Settings settings;
}
