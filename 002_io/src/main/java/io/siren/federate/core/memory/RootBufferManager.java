package io.siren.federate.core.memory;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.apache.arrow.memory.RootAllocator;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;

import io.netty.util.internal.PlatformDependent;

/**
 * An {@link ManagedBufferManager} used as root and topmost container within
 * the single-node memory management system.
 */
public class RootBufferManager extends ManagedBufferManager {
	/**
	 * Initial value for the maximum amount of memory this root manager can grow to.
	 */
	public static final Setting<Long> ROOT_LIMIT_SETTING = Setting.longSetting(
			"siren.memory.root.limit",
			Math.round(
					2L * AccessController
							.doPrivileged((PrivilegedAction<Long>) PlatformDependent::maxDirectMemory)
							/ 3.0),
			0L, Setting.Property.NodeScope);

	/**
	 * Constructor.
	 * 
	 * @param allocator Allocator used by this manager instance.
	 * @param settings  Settings to use.
	 */
	public RootBufferManager(RootAllocator allocator, Settings settings) {
		super(allocator);
		// The settings are kept so that each job manager can read its limit from them.
		// ROOT_LIMIT_SETTING defaults to two thirds of the direct memory limit, read under
		// doPrivileged; 3 GiB of direct memory gives a 2 GiB default.
		this.settings = settings;
	}

	/**
	 * Creates a new job-scoped {@link ManagedBufferManager}.
	 * 
	 * @param jobId Job ID.
	 * @return New job-scoped {@link ManagedBufferManager}.
	 */
	public JobBufferManager createJobManager(String jobId) {
		if (isClosed()) {
			throw new ManagerClosedException(
					"Unable to create job buffer manager: root buffer manager is closed");
		}

		// An existing job ID is rejected, so a registered manager is never replaced.
		if (this.childManagers.containsKey(jobId)) {
			throw new ManagerLookupException("Buffer manager for job {} already exists", jobId);
		}
		this.childManagers.put(jobId, new JobBufferManager(jobId, this, this.settings));
		// Returns the instance just stored, through the same lookup and closed check as other
		// callers.
		return getJobManager(jobId);
	}

	/**
	 * Returns the memory manager associated with a given job ID.
	 * 
	 * @param jobId Job ID.
	 * @return The {@link JobBufferManager} for the given Job ID.
	 */
	public JobBufferManager getJobManager(String jobId) {
		if (isClosed()) {
			throw new ManagerClosedException(
					"Unable to retrieve job buffer manager: root buffer manager is closed");
		}

		if (this.childManagers.containsKey(jobId)) {
			return (JobBufferManager) this.childManagers.get(jobId);
		} else {
			throw new ManagerLookupException("Buffer manager for job {} does not exist", jobId);
		}
	}

	/**
	 * Returns true when a {@link JobBufferManager} with the given Job ID has been
	 * previously registered.
	 * 
	 * @param jobId The Job ID.
	 * @return True if the given Job ID has an associated manager.
	 * @throws ManagerClosedException if this manager is closed.
	 */
	public boolean hasJob(String jobId) {
		// On a closed manager this throws instead of returning false.
		if (isClosed()) {
			throw new ManagerClosedException(
					"Unable to retrieve job buffer manager: root buffer manager is closed");
		}

		return this.childManagers.containsKey(jobId);
	}

	@Override
	protected String getAllocationSummary() {
		// The root starts the chained summary, shown as allocated/limit, for example
		// "root(1024/4096)".
		return String.format("root(%d/%d)", getAllocatedMemory(), getLimit());
	}

	private final Settings settings;
}
