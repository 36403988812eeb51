/*
 * Node-wide lifecycle component that owns the root Arrow buffer manager. On start it checks that
 * Netty has Unsafe access and direct arenas, then builds a RootAllocator capped by the
 * siren.memory.root.limit setting. It wraps that allocator in a RootBufferManager and registers
 * for cluster state changes; on close it unregisters and closes the manager. Job buffer managers
 * and memory statistics are served from the current root manager. A cluster change can replace
 * that manager: when the node sees no master while memory is still allocated, a fresh manager is
 * swapped in and the old one closed.
 */
package io.siren.federate.core.io.memory;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Optional;

import org.apache.arrow.memory.BoundsChecking;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.cluster.ClusterChangedEvent;
import org.elasticsearch.cluster.ClusterStateListener;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.settings.Settings;

import io.netty.buffer.PooledByteBufAllocator;
import io.netty.util.internal.PlatformDependent;
import io.netty.util.internal.SystemPropertyUtil;

public class AllocatorService extends AbstractLifecycleComponent implements ClusterStateListener {

  private static final Logger LOGGER = LogManager.getLogger(AllocatorService.class);

  private final ClusterService clusterService;
  /**
   * Null until doStart succeeds; volatile so that other threads see the replacement made in
   * clusterChanged.
   */
  private volatile RootBufferManager rootManager;
  private final Settings settings;
  /**
   * Read before settings when the root limit is looked up.
   */
  private final Settings configFileSettings;


  public AllocatorService(final Settings settings, Settings configFileSettings, ClusterService clusterService) {
    this.settings = settings;
    this.configFileSettings = configFileSettings;
    this.clusterService = clusterService;
  }

  public Optional<RootBufferManager> getRootManager() {
    return Optional.ofNullable(rootManager);
  }

  /**
   * Throws ElasticsearchException if the service has not started; an unknown job id fails inside
   * getJobManager instead.
   */
  public JobBufferManager getJobBufferManager(String jobId) {
    return getRootManager()
        .map(rootManager -> rootManager.getJobManager(jobId))
        .orElseThrow(() -> new ElasticsearchException("[{}] RootBufferManager cannot be null", jobId));
  }

  public String getNodeName() {
    return clusterService.getNodeName();
  }

  /**
   * Order matters here: the Unsafe and arena checks run before any allocator is built, and the
   * listener is added only after rootManager is set, so a failed start registers no listener.
   */
  @Override
  protected void doStart() {
    try {
      ensureUnsafeAvailable();
      rootManager = new RootBufferManager(createRootAllocator(), settings);
    } catch (Throwable t) {
      // A BufferAllocatorException from the checks is rethrown unchanged; any other failure is
      // wrapped, so callers see one exception type.
      if (t instanceof BufferAllocatorException) {
        throw t;
      } else {
        throw new BufferAllocatorException("Cannot start the buffer allocator service", t);
      }
    }
    clusterService.addListener(this);
  }

  private void ensureUnsafeAvailable() {
    // Runs inside doPrivileged, so the probes of platform internals and system properties use this
    // code's own permissions.
    AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
      if (!PlatformDependent.hasUnsafe()) {
        throw new BufferAllocatorException("Cannot start the buffer allocator service: no Unsafe access.");
      }
      LOGGER.info("Buffer allocator service starting with PlatformDependent.hasUnsafe(): true");

      final long directMemoryLimit = PlatformDependent.maxDirectMemory();
      LOGGER.info("Buffer allocator service starting with directMemoryLimit={}", directMemoryLimit);

      // Zero default direct arenas is treated as fatal, and the message points at the root limit
      // setting.
      if (PooledByteBufAllocator.defaultNumDirectArena() == 0) {
        throw new BufferAllocatorException("Cannot start the buffer allocator service: " +
            "default number of direct arenas is 0. " +
            "You should probably increase the direct memory limit (directMemoryLimit={}) using the setting `siren.memory.root.limit`.",
            directMemoryLimit);
      }
      LOGGER.info("Buffer allocator service starting with defaultNumDirectArenas={}", PooledByteBufAllocator.defaultNumDirectArena());

      // These two checks only log warnings and never stop startup.
      if (SystemPropertyUtil.getBoolean("siren.io.netty.buffer.bytebuf.checkAccessible", false)) {
        LOGGER.warn("Buffer allocator starting with " +
            "siren.io.netty.buffer.bytebuf.checkAccessible=true. " +
            "This might impact performance.");
      }
      if (BoundsChecking.BOUNDS_CHECKING_ENABLED) {
        LOGGER.warn("Buffer allocator starting with Arrow's bounds checking enabled. " +
            "This might impact performance.");
      }
      return null;
    });
  }

  private RootAllocator createRootAllocator() {
    return AccessController.doPrivileged((PrivilegedAction<RootAllocator>) () -> {
      // The root limit comes from configFileSettings if set there, otherwise from settings, and
      // otherwise defaults to 1073741824 bytes (1 GiB).
      long rootLimit = RootBufferManager.ROOT_LIMIT.get(configFileSettings, settings).getBytes();
      long maxDirectMemory = PlatformDependent.maxDirectMemory();
      long vmMemory = PlatformDependent.estimateMaxDirectMemory();

      // Two ceilings apply: the limit may not exceed the JVM's estimated maximum direct memory,
      // and it must be strictly below Netty's maxDirectMemory; with a maxDirectMemory of 2 GiB, a
      // 2 GiB limit fails the second check and 1 GiB passes.
      if (rootLimit > vmMemory) {
        throw new BufferAllocatorException("Root allocator limit ({}={}) is superior to " +
            "the max direct memory(-XX:MaxDirectMemorySize={}) " +
            "specified in the JVM",
            RootBufferManager.ROOT_LIMIT.getKey(), rootLimit, vmMemory);
      }

      if (rootLimit >= maxDirectMemory) {
        throw new BufferAllocatorException("Root allocator limit ({}) is equal or superior to the max direct " +
            "memory ({} flag) limit ({})", RootBufferManager.ROOT_LIMIT.getKey(), rootLimit, maxDirectMemory);
      }

      LOGGER.info("Instantiating root allocator with limit={}", rootLimit);
      return new RootAllocator(rootLimit);
    });
  }


  /**
   * Reads rootManager once into a local, so all values come from the same manager even if
   * clusterChanged swaps it in the meantime; allocatedDirectMemory is always reported as 0, and
   * before start every counter is 0.
   */
  public MemoryStats getStats() {
    final RootBufferManager manager = rootManager;
    if (manager != null) {
      final BufferAllocator allocator = manager.getAllocator();
      return new MemoryStats(
          manager.getAllocatedMemory(),
          0,
          allocator.getInitReservation(),
          allocator.getAllocatedMemory(),
          allocator.getPeakMemoryAllocation(),
          allocator.getLimit()
      );
    } else {
      return new MemoryStats(0, 0, 0, 0, 0, 0);
    }
  }

  @Override
  protected void doStop() {

  }

  /**
   * Closing the root manager also closes each of its job and task managers and their allocators.
   */
  @Override
  protected void doClose() throws IOException {
    LOGGER.debug("Closing buffer allocator service");
    clusterService.removeListener(this);
    if (rootManager != null) {
      rootManager.close();
    }
  }

  /**
   * Acts only when the node sees no master and the current root manager still holds memory; the
   * new manager is published before the old one is closed, so a caller fetching it afresh gets an
   * open manager while the old one and its children are closed.
   */
  @Override
  public void clusterChanged(ClusterChangedEvent event) {
    // Release all buffers once there is no master node
    final RootBufferManager oldManager = rootManager;
    if (event.state().getNodes().getMasterNode() == null && oldManager.getAllocatedMemory() != 0) {
      LOGGER.warn("Master node has left: clearing buffer allocator");
      rootManager = new RootBufferManager(createRootAllocator(), settings);
      oldManager.close();
    }

  }

}
