/*
 * Manages the node's Arrow root allocator, wrapped in a RootBufferManager, across the component
 * lifecycle. doStart checks that Netty has Unsafe access and direct arenas. It then builds a
 * RootAllocator sized by the root limit setting inside a privileged block, and only after that
 * registers itself as a cluster state listener. While registered, each metadata change re-reads
 * the limit from cluster settings, falling back to node settings, and applies it to the live
 * allocator. The manager field stays null until a start succeeds, so before then callers get an
 * empty Optional, an exception or zeroed stats.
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
import org.elasticsearch.common.unit.ByteSizeValue;

import io.netty.buffer.PooledByteBufAllocator;
import io.netty.util.internal.PlatformDependent;
import io.netty.util.internal.SystemPropertyUtil;

/**
 * This service provides access to the node's buffer allocator.
 */
public class BufferAllocatorService extends AbstractLifecycleComponent implements ClusterStateListener {

   private static final Logger logger = LogManager.getLogger(BufferAllocatorService.class);

   private final ClusterService clusterService;
   /**
    * Volatile so that a manager set by doStart or swapped by recreateBufferManager is seen by
    * threads reading it through the getters.
    */
   private volatile RootBufferManager bufferManager;
   private final Settings settings;

   public BufferAllocatorService(Settings settings, ClusterService clusterService) {
      this.settings = settings;
      this.clusterService = clusterService;
   }

   public Optional<RootBufferManager> getBufferManager() {
      return Optional.ofNullable(bufferManager);
   }

   /**
    * Throws an ElasticsearchException tagged with the job id when no manager exists, because the
    * service never started or its start failed.
    */
   public JobBufferManager getJobBufferManager(String jobId) {
      return getBufferManager().map(rootManager -> rootManager.getJobBufferManager(jobId))
            .orElseThrow(() -> new ElasticsearchException("[{}] RootBufferManager cannot be null", jobId));
   }

   public String getNodeName() {
      return clusterService.getNodeName();
   }

   @Override
   protected void doStart() {
      // Any throwable, including Netty or Arrow runtime errors, is wrapped in
      // BufferAllocatorException unless it already is one, so callers see one exception type.
      try {
         checkAllocatorPrerequisites();

         final long rootLimit = RootBufferManager.ROOT_LIMIT_SETTING.get(settings).getBytes();
         this.bufferManager = new RootBufferManager(createRootAllocator(rootLimit), settings);
      } catch (Throwable t) {
         if (t instanceof BufferAllocatorException) {
            throw t;
         }
         throw new BufferAllocatorException("Cannot start the buffer allocator service", t);
      }
      // The listener is registered only after the manager exists, so clusterChanged can
      // dereference it, and a failed start never receives cluster events.
      clusterService.addListener(this);
   }

   /**
    * Check the prerequisites of the allocator, and eventually fail to start.
    */
   private void checkAllocatorPrerequisites() {

      // Runs the probes with this code's own permissions when a security manager is active.
      AccessController.doPrivileged(new PrivilegedAction<Void>() {
         @Override
         public Void run() {
            // To run Netty and Arrow the right way, Netty must have access to `sun.misc.Unsafe`.
            if (!PlatformDependent.hasUnsafe()) {
               throw new BufferAllocatorException("Cannot start the buffer allocator service: no Unsafe access.");
            }

            logger.info("Buffer allocator service starting with PlatformDependent.hasUnsafe(): true");

            final long maxDirectMemory = PlatformDependent.maxDirectMemory();

            logger.info("Buffer allocator service starting with maxDirectMemory={}", maxDirectMemory);
            // Netty derives its default direct arena count from available direct memory; zero is
            // treated as fatal rather than a warning.
            if (PooledByteBufAllocator.defaultNumDirectArena() == 0) {
               throw new BufferAllocatorException("Cannot start the buffer allocator service: default number of direct arenas is 0. " +
                     "You should probably increase the direct memory limit (maxDirectMemory={}) " +
                     "using the setting `siren.memory.root.limit`.", maxDirectMemory);
            }
            logger.info("Buffer allocator service starting with defaultNumDirectArenas={}", PooledByteBufAllocator.defaultNumDirectArena());

            // check that Netty's bytebuffer check is not enabled. See io.netty.buffer.AbstractByteBuf#checkAccessible
            if (SystemPropertyUtil.getBoolean("siren.io.netty.buffer.bytebuf.checkAccessible", false)) {
               logger.warn("Buffer allocator starting with siren.io.netty.buffer.bytebuf.checkAccessible=true. This might impact performance.");
            }
            // check that bounds checking is not enabled, see org.apache.arrow.memory.BoundsChecking
            if (BoundsChecking.BOUNDS_CHECKING_ENABLED) {
               logger.warn("Buffer allocator starting with Arrow's bounds checking enabled. This might impact performance.");
            }
            return null;
         }
      });
   }

   private RootAllocator createRootAllocator(final long limit) {
      return AccessController.doPrivileged(new PrivilegedAction<RootAllocator>() {
         @Override
         public RootAllocator run() {
            return new RootAllocator(limit);
         }
      });
   }


   public MemoryStats getMemoryStats() {
      // Reads the field once, so a concurrent recreateBufferManager cannot make the stats mix two
      // managers or hit null midway.
      RootBufferManager manager = bufferManager;
      if (manager != null) {
         BufferAllocator allocator = manager.getRootAllocator();
         // The second figure is always reported as 0 here.
         return new MemoryStats(
               manager.getEvictionQueueSize(),
               0,
               allocator.getInitReservation(),
               allocator.getAllocatedMemory(),
               allocator.getPeakMemoryAllocation(),
               allocator.getLimit()
         );
      } else {
         // Before a successful start all six figures are zero.
         return new MemoryStats(0, 0, 0, 0, 0, 0);
      }
   }

   @Override
   protected void doStop() {
   }

   @Override
   protected void doClose() throws IOException {
      logger.debug("Closing buffer allocator service");
      clusterService.removeListener(this);

      // Null when doStart never succeeded, so there is nothing to close.
      if (bufferManager != null) {
         bufferManager.close();
      }
   }

   @Override
   public void clusterChanged(ClusterChangedEvent event) {
      // Only metadata changes can carry new cluster settings, so other events skip the lookup;
      // with no key in cluster or node settings the setting's default applies.
      if (event.metadataChanged()) {
         final Settings dynamicSettings = event.state().metadata().settings();
         final long rootLimit = RootBufferManager.ROOT_LIMIT_SETTING.get(dynamicSettings, settings).getBytes();
         bufferManager.getRootAllocator().setLimit(rootLimit);
      }
   }

   /**
    * Recreate a {@link RootBufferManager} from scratch, with the memory limit from the current buffer manager.
    */
   public void recreateBufferManager() {
      long limit = bufferManager.getRootAllocator().getLimit();
      // The new manager keeps the current limit, including one applied by clusterChanged; the old
      // manager is closed on leaving the block, after the field already points to its replacement.
      try (final RootBufferManager old = this.bufferManager) {
         bufferManager = new RootBufferManager(createRootAllocator(limit), settings);
      }
   }
}
