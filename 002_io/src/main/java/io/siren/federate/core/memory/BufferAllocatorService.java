/*
 * Owns the node's root Arrow allocator as a lifecycle component and keeps a RootBufferManager
 * wrapping it. On start it requires Netty to report Unsafe access and at least one direct arena,
 * and it logs settings that can slow buffer access. It then builds a RootAllocator limited by the
 * root limit setting, which must stay below the maximum direct memory, and registers for cluster
 * state changes. The manager field is volatile because a cluster update can replace it while other
 * threads read it through getManagerOptional or getStats. Closing the service closes whichever
 * manager is current.
 */
package io.siren.federate.core.memory;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Optional;

import org.apache.arrow.memory.BoundsChecking;
import org.apache.arrow.memory.RootAllocator;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.cluster.ClusterChangedEvent;
import org.elasticsearch.cluster.ClusterStateListener;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;

import io.netty.buffer.PooledByteBufAllocator;
import io.netty.util.internal.PlatformDependent;
import io.netty.util.internal.SystemPropertyUtil;

/**
 * Junction between the Federate cluster and Arrow's buffer allocator. Used to track and limit memory allocation.
 */
public class BufferAllocatorService extends AbstractLifecycleComponent implements ClusterStateListener {

    private static final Logger logger = LogManager.getLogger(BufferAllocatorService.class);

    private final ClusterService clusterService;

    /**
     * This stays null until doStart succeeds, and clusterChanged may later replace it.
     */
    private volatile RootBufferManager rootManager;

    private final Settings settings;

    @Inject
    public BufferAllocatorService(Settings settings, ClusterService clusterService) {
        this.settings = settings;
        this.clusterService = clusterService;
    }

    /**
     * The result is empty before start or after a failed start, so callers must handle the missing
     * manager.
     */
    public Optional<RootBufferManager> getManagerOptional() {
        return Optional.ofNullable(rootManager);
    }

    public String getNodeName() {
        return clusterService.getNodeName();
    }

    @Override
    protected void doStart() {
        try {
            verifyUnsafeAccess();
            rootManager = new RootBufferManager(createRootAllocator(), settings);
        } catch (Throwable t) {
            if (t instanceof ManagerLookupException) {
                throw t;
            } else {
                throw new ManagerLookupException("Cannot start the buffer allocator service", t);
            }
        }
        // The listener is added only after the manager is set, so clusterChanged has a manager to
        // inspect.
        clusterService.addListener(this);
    }

    private void verifyUnsafeAccess() {
        // doPrivileged runs the Netty platform queries with this code's own permissions rather
        // than those of its callers.
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            if (!PlatformDependent.hasUnsafe()) {
                throw new ManagerLookupException("Cannot start the buffer allocator service: no Unsafe access.");
            }
            logger.info("Buffer allocator service starting with Unsafe access: {}", PlatformDependent.hasUnsafe());
            long directMemoryLimit = PlatformDependent.maxDirectMemory();
            logger.info("Buffer allocator service starting with directMemoryLimit={}", directMemoryLimit);
            // Zero default direct arenas stops start, and the message points to the direct memory
            // limit as the likely cause.
            if (PooledByteBufAllocator.defaultNumDirectArena() == 0) {
                throw new ManagerLookupException(
                    "Cannot start the buffer allocator service: default number of direct arenas is 0. You should " +
                        "probably increase the direct memory limit (directMemoryLimit={}).", directMemoryLimit);
            }
            logger.info("Buffer allocator service starting with defaultNumDirectArenas={}", PooledByteBufAllocator.defaultNumDirectArena());
            // These two checks only log warnings; start continues either way.
            if (SystemPropertyUtil.getBoolean("siren.io.netty.buffer.bytebuf.checkAccessible", false)) {
                logger.warn("Buffer allocator starting with siren.io.netty.buffer.bytebuf.checkAccessible=true. " +
                    "This might impact performance.");
            }
            if (BoundsChecking.BOUNDS_CHECKING_ENABLED) {
                logger.warn("Buffer allocator starting with Arrow's bounds checking enabled. This might impact performance.");
            }
            return null;
        });
    }

    private RootAllocator createRootAllocator() {
        return AccessController.doPrivileged((PrivilegedAction<RootAllocator>) () -> {
            long rootLimit = RootBufferManager.ROOT_LIMIT_SETTING.get(settings);
            long maxDirectMemory = PlatformDependent.maxDirectMemory();
            // The root limit must be strictly below the maximum direct memory, so equal values
            // also fail. For example, a 4 GiB limit is rejected when the maximum direct memory is
            // also 4 GiB.
            if (rootLimit >= maxDirectMemory) {
                throw new ManagerLookupException(
                    "Root allocator limit ({}) is equal or superior to the max direct memory (siren.io.netty.maxDirectMemory flag) limit ({})",
                    rootLimit, maxDirectMemory);
            }
            logger.info("Instantiating root allocator with limit={}", rootLimit);
            return new RootAllocator(rootLimit);
        });
    }

    public MemoryStats getStats() {
        // Before start, the stats report zero allocated memory, an empty description and zero
        // direct memory instead of failing.
        if (!getManagerOptional().isPresent()) {
            return new MemoryStats(0, "", 0);
        }
        RootBufferManager rootManager = getManagerOptional().get();
        // Combines the manager's allocated bytes and verbose description with Netty's count of
        // used direct memory.
        return new MemoryStats(rootManager.getAllocatedMemory(), rootManager.describe(), PlatformDependent.usedDirectMemory());
    }

    /**
     * Stopping leaves the manager open; its memory is freed only in doClose.
     */
    @Override
    protected void doStop() {
    }

    @Override
    protected void doClose() throws IOException {
        logger.debug("Closing buffer allocator service");
        // Closing before a successful start has no manager to close and does nothing.
        if (rootManager != null) {
            rootManager.close();
        }
    }

    @Override
    public void clusterChanged(ClusterChangedEvent event) {
        // Reacts only when no master is known. The manager is replaced only while memory is still
        // allocated: a new root allocator is made with the same limit setting and published, then the
        // old one is closed.
        if (event.state().getNodes().getMasterNode() == null) {
            // The master node disappeared: recreate the root manager if memory is still allocated
            RootBufferManager oldManager = this.rootManager;
            if (oldManager.getAllocatedMemory() != 0) {
                logger.warn("Master node has left: clearing buffer allocator");
                // If createRootAllocator throws here, the old manager stays in place and open. The
                // replacement is published before the old manager is closed, so a reader fetching
                // the manager after this assignment gets the open one.
                this.rootManager = new RootBufferManager(createRootAllocator(), settings);
                oldManager.close();
            }
        }
    }
}
