package io.siren.federate.core.io.memory;

import org.apache.arrow.memory.RootAllocator;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.ByteSizeValue;

/**
 * A {@link RootBufferManager} is the server-wide buffer manager. It creates the child
 * buffer managers of the jobs, tracked by their job id.
 */
public class RootBufferManager extends BufferManager {

  private final Settings settings;

  /**
   * 1 GiB (2^30 bytes).
   */
  public static final long DEFAULT_ROOT_LIMIT = 1073741824;
  /**
   * The buffer allocator service also requires the value to stay below the JVM and Netty direct
   * memory limits. Dynamic, since that service applies updates of it to the root allocator.
   */
  public static final Setting<ByteSizeValue> ROOT_LIMIT = Setting.byteSizeSetting("siren.memory.root.limit",
      ByteSizeValue.ofBytes(DEFAULT_ROOT_LIMIT), Setting.Property.NodeScope, Setting.Property.Dynamic);

  public RootBufferManager(RootAllocator allocator, Settings settings) {
    super(allocator);
    this.settings = settings;
  }

  public JobBufferManager createJobManager(ClusterState state, String jobId) {
    if (isClosed()) {
      throw new BufferAllocatorAlreadyClosedException("Unable to create job buffer manager: root buffer manager is closed");
    }
    // A duplicate job id throws a BufferException instead of replacing the existing manager.
    if (!childManagers.containsKey(jobId)) {
      childManagers.put(jobId, new JobBufferManager(state, jobId, this, settings));
      return getJobManager(jobId);
    } else {
      throw new BufferAllocatorException("Buffer manager for job {} already exists", jobId);
    }
  }

  public JobBufferManager getJobManager(String jobId) {
    if (isClosed()) {
      throw new BufferAllocatorAlreadyClosedException("Unable to retrieve job buffer manager: root buffer manager is closed");
    }
    // An unknown job id throws a BufferException rather than returning null.
    if (childManagers.containsKey(jobId)) {
      return (JobBufferManager) childManagers.get(jobId);
    } else {
      throw new BufferAllocatorException("Buffer manager for job {} does not exist", jobId);
    }
  }

  public boolean hasJob(String jobId) {
    // Throws when the manager is closed instead of returning false.
    if (isClosed()) {
      throw new BufferAllocatorAlreadyClosedException("Unable to retrieve job buffer manager: root buffer manager is closed");
    }
    return childManagers.containsKey(jobId);
  }

  @Override
  protected String describeScope() {
    // For example, this produces "root(100/1073741824)".
    return String.format("root(%d/%d)", getAllocatedMemory(), getAllocatorLimit());
  }

}
