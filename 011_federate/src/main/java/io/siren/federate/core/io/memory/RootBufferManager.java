package io.siren.federate.core.io.memory;

import org.apache.arrow.memory.RootAllocator;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;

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
   * The minimum is 0. AllocatorService also requires the value to stay below the JVM and Netty
   * direct memory limits.
   */
  public static final Setting<Long> ROOT_LIMIT_SETTING = Setting.longSetting("siren.memory.root.limit", DEFAULT_ROOT_LIMIT,
      0, Setting.Property.NodeScope);

  public RootBufferManager(RootAllocator allocator, Settings settings) {
    super(allocator);
    this.settings = settings;
  }

  public JobBufferManager createJobBufferManager(String jobId) {
    if (isClosed()) {
      throw new BufferManagerClosedException("Unable to create job buffer manager: root buffer manager is closed");
    }
    // A duplicate job id throws a BufferException instead of replacing the existing manager.
    if (!children.containsKey(jobId)) {
      children.put(jobId, new JobBufferManager(jobId, this, settings));
      return getJobBufferManager(jobId);
    } else {
      throw new BufferException("Buffer manager for job {} already exists", jobId);
    }
  }

  public JobBufferManager getJobBufferManager(String jobId) {
    if (isClosed()) {
      throw new BufferManagerClosedException("Unable to retrieve job buffer manager: root buffer manager is closed");
    }
    // An unknown job id throws a BufferException rather than returning null.
    if (children.containsKey(jobId)) {
      return (JobBufferManager) children.get(jobId);
    } else {
      throw new BufferException("Buffer manager for job {} does not exist", jobId);
    }
  }

  public boolean hasJob(String jobId) {
    // Throws when the manager is closed instead of returning false.
    if (isClosed()) {
      throw new BufferManagerClosedException("Unable to retrieve job buffer manager: root buffer manager is closed");
    }
    return children.containsKey(jobId);
  }

  @Override
  protected String describeSelf() {
    // For example, this produces "root(100/1073741824)".
    return String.format("root(%d/%d)", getAllocatedMemory(), getLimit());
  }

}
