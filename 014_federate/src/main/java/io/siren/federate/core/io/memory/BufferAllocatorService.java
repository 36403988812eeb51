/*
 * Starts and owns the node's root Arrow buffer allocator and keeps it in step with the cluster.
 * doStart first checks that Netty has Unsafe access and direct arenas. It then builds a
 * RootBufferManager capped by the root limit setting, and only after that registers for cluster
 * state events. clusterChanged swaps in a fresh root manager when the master is gone and memory is
 * still held, and applies root limit changes taken from cluster metadata. The volatile rootManager
 * field is what getRootManager, getJobManager and getStats read. doClose unregisters the listener
 * and closes the root manager, which in turn closes its job managers and their task managers.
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

public class BufferAllocatorService extends AbstractLifecycleComponent implements ClusterStateListener {

    private static final Logger logger = LogManager.getLogger(BufferAllocatorService.class);

    private final ClusterService clusterService;

    /**
     * Null until doStart succeeds, and replaced wholesale in clusterChanged, which is why it is
     * volatile; getStats copies it to a local so that all its reads hit one manager.
     */
    private volatile RootBufferManager rootManager;

    private final Settings settings;

    public BufferAllocatorService(Settings settings, ClusterService clusterService) {
        this.settings = settings;
        this.clusterService = clusterService;
    }

    public Optional<RootBufferManager> getRootManager() {
        return Optional.ofNullable(rootManager);
    }

    /**
     * Fails with an ElasticsearchException when the service has not started; an unknown job id
     * instead surfaces as the BufferAllocatorException thrown by RootBufferManager.getJobManager.
     */
    public JobBufferManager getJobManager(String jobId) {
        return getRootManager()
            .map(rootManager -> rootManager.getJobManager(jobId))
            .orElseThrow(() -> new ElasticsearchException("[{}] RootBufferManager cannot be null", jobId));
    }

    public String getNodeName() {
        return clusterService.getNodeName();
    }

    @Override
    protected void doStart() {
        try {
            verifyUnsafeAccess();
            // Example: with siren.memory.root.limit unset and a JVM max direct memory of 536870912
            // bytes, the setting's default makes this 536870912.
            long rootLimit = RootBufferManager.rootLimitSetting.get(settings).getBytes();
            rootManager = new RootBufferManager(createRootAllocator(rootLimit), settings);
        } catch (Throwable t) {
            if (t instanceof BufferAllocatorException) {
                throw t;
            } else {
                throw new BufferAllocatorException("Cannot start the buffer allocator service", t);
            }
        }
        // A failed start throws before this line, so no listener is left registered for a service
        // without a root manager.
        clusterService.addListener(this);
    }

    private void verifyUnsafeAccess() {
        // Netty's platform probes run inside doPrivileged so that they use this code's own
        // permissions when a security manager is active.
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            if (!PlatformDependent.hasUnsafe()) {
                throw new BufferAllocatorException("Cannot start the buffer allocator service: no Unsafe access.");
            } else {
                logger.info("Buffer allocator service starting with PlatformDependent.hasUnsafe(): true");
            }
            final long maxDirectMemory = PlatformDependent.maxDirectMemory();
            logger.info("Buffer allocator service starting with maxDirectMemory={}", maxDirectMemory);
            // Zero direct arenas means Netty's pooled allocator has no direct pools; the message
            // ties this to a low direct memory limit.
            if (PooledByteBufAllocator.defaultNumDirectArena() == 0) {
                throw new BufferAllocatorException(
                    "Cannot start the buffer allocator service: default number of direct arenas is 0. "
                        + "You should probably increase the direct memory limit (maxDirectMemory={}) using the setting `"
                        + RootBufferManager.rootLimitSettingKey + "`.",
                    maxDirectMemory);
            } else {
                logger.info("Buffer allocator service starting with defaultNumDirectArenas={}", PooledByteBufAllocator.defaultNumDirectArena());
            }
            // Read from a system property with a default of false; the flag only produces a
            // warning here.
            boolean checkBuffersAccessible = SystemPropertyUtil.getBoolean(
                    "siren.io.netty.buffer.bytebuf.checkAccessible", false);
            if (checkBuffersAccessible) {
                logger.warn("Buffer allocator starting with siren.io.netty.buffer.bytebuf.checkAccessible=true. This might impact performance.");
            }
            boolean checkBuffersBounds = BoundsChecking.BOUNDS_CHECKING_ENABLED;
            if (checkBuffersBounds) {
                logger.warn("Buffer allocator starting with Arrow's bounds checking enabled. This might impact performance.");
            }

            return null;
        });
    }

    private RootAllocator createRootAllocator(long limit) {
        return AccessController.doPrivileged((PrivilegedAction<RootAllocator>) () -> new RootAllocator(limit));
    }

    public MemoryStats getStats() {
        RootBufferManager manager = rootManager;
        if (manager != null) {
            BufferAllocator allocator = manager.getAllocator();
            // manager.getAllocatedMemory() and allocator.getAllocatedMemory() read the same root
            // allocator, so the first and fourth figures agree apart from allocations made between
            // the two calls; direct memory is passed as 0 in both branches.
            long reservation = allocator.getInitReservation();
            long actual = allocator.getAllocatedMemory();
            long peak = allocator.getPeakMemoryAllocation();
            long limit = allocator.getLimit();
            return new MemoryStats(manager.getAllocatedMemory(), 0, reservation, actual, peak, limit);
        } else {
            // Before a successful start every figure is zero.
            return new MemoryStats(0, 0, 0, 0, 0, 0);
        }
    }

    @Override
    protected void doStop() {
    }

    @Override
    protected void doClose() throws IOException {
        logger.debug("Closing buffer allocator service");
        // Removed before closing, so later cluster events do not build a new root manager after
        // the service is closed.
        clusterService.removeListener(this);
        if (rootManager != null) {
            rootManager.close();
        }
    }


    @Override
    public void clusterChanged(ClusterChangedEvent event) {
        if (event.state().getNodes().getMasterNode() == null) {
            // no master node exists: recreate the root allocator if it still holds memory
            if (rootManager.getAllocatedMemory() != 0L) {
                logger.warn("Master node has left: clearing buffer allocator");
                // The replacement keeps the current limit, including any dynamic update. The field
                // is swapped before the old manager is closed, so new readers get the fresh
                // manager. Anyone still holding an old JobBufferManager gets
                // BufferAllocatorAlreadyClosedException from createTaskManager or getTaskManager.
                long limit = rootManager.getAllocator().getLimit();
                RootBufferManager oldManager = rootManager;
                rootManager = new RootBufferManager(createRootAllocator(limit), settings);
                oldManager.close();
            }
        } else if (event.metadataChanged()) {
            // we have a master and metadata has changed - enforce any updated setting changes
            Settings dynamicSettings = event.state().metadata().settings();
            // only the root allocator is reconfigured
            long rootLimit = RootBufferManager.rootLimitSetting.get(dynamicSettings, settings).getBytes();
            // The value in cluster metadata wins over the node setting. Job and task allocators
            // keep the limits read in their constructors: raising the root limit from 1000 to 2000
            // bytes leaves an existing job capped at its own limit.
            this.rootManager.getAllocator().setLimit(rootLimit);
        }
    }
}
