/*
 * Owns the node's root Arrow allocator, wrapped in a RootBufferManager, and hands out per-job
 * buffer managers from it. doStart checks the Netty platform, reads the root limit from node
 * settings, builds the root allocator and only then registers this service as a cluster state
 * listener. clusterChanged swaps in a fresh root manager when the cluster has no master and memory
 * is still allocated, and otherwise applies changed dynamic root limits to the current allocator.
 * The volatile rootManager is shared by all these paths; it is null until doStart succeeds.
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
     * Null before start; replaced as a whole on master loss, so readers that need several values
     * should read it once into a local, as getStats does.
     */
    private volatile RootBufferManager rootManager;
    private final Settings settings;

    public BufferAllocatorService(final Settings settings,
                                  final ClusterService clusterService) {
        this.settings = settings;
        this.clusterService = clusterService;
    }

    public Optional<RootBufferManager> getRootManager() {
        return Optional.ofNullable(rootManager);
    }

    /**
     * Fails with ElasticsearchException if the service never started; otherwise
     * RootBufferManager.getJobManager throws for an unknown job id or a closed manager.
     */
    public JobBufferManager getJobManager(final String jobId) {
        return this.getRootManager()
                .map(rootManager -> rootManager.getJobManager(jobId))
                .orElseThrow(() -> new ElasticsearchException("[{}] RootBufferManager cannot be null", jobId));
    }

    public String getNodeName() {
        return clusterService.getNodeName();
    }

    @Override
    protected void doStart() {
        try {
            checkPlatform();
            // Only static node settings are read here; dynamic cluster values are applied later by
            // clusterChanged.
            final long rootLimit = (long) RootBufferManager.ROOT_LIMIT_SETTING.get(settings);
            rootManager = new RootBufferManager(createRootAllocator(rootLimit), settings);
        } catch (Throwable t) {
            // BufferAllocationException from the platform check passes through unchanged so its
            // message is kept; any other throwable is wrapped.
            if (t instanceof BufferAllocationException) throw t;
            throw new BufferAllocationException("Cannot start the buffer allocator service", t);
        }
        // Registering last means clusterChanged, which dereferences rootManager without a null
        // check, only runs once rootManager is set.
        clusterService.addListener(this);
    }

    /**
     * Checks if the Platform is well configured.
     * <ul>
     * <li>Check if the current JVM as access to Unsafe object</li>
     * <li>Check if the default allocator has a defined number of direct arena</li>
     * <li>Log if checkAccessible mode is activated</li>
     * <li>Log if byte bounds mode is activated</li>
     * </ul>
     */
    private void checkPlatform() {
        // Runs the checks with this code's own permissions rather than those of its callers. A
        // missing Unsafe or zero direct arenas aborts startup.
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            if (!PlatformDependent.hasUnsafe()) {
                throw new BufferAllocationException("Cannot start the buffer allocator service: no Unsafe access.");
            }
            logger.info("Buffer allocator service starting with PlatformDependent.hasUnsafe(): {}", true);

            final long maxDirectMemory = PlatformDependent.maxDirectMemory();
            logger.info("Buffer allocator service starting with maxDirectMemory={}", maxDirectMemory);

            if (PooledByteBufAllocator.defaultNumDirectArena() == 0) {
                throw new BufferAllocationException("Cannot start the buffer allocator service: default number of direct arenas is 0. You should probably increase the direct memory limit (maxDirectMemory={}) using the setting `siren.memory.root.limit`.", maxDirectMemory);
            }
            logger.info("Buffer allocator service starting with defaultNumDirectArenas={}", PooledByteBufAllocator.defaultNumDirectArena());

            if (SystemPropertyUtil.getBoolean("siren.io.netty.buffer.bytebuf.checkAccessible", false)) {
                logger.warn("Buffer allocator starting with siren.io.netty.buffer.bytebuf.checkAccessible=true. This might impact performance.");
            }
            if (BoundsChecking.BOUNDS_CHECKING_ENABLED) {
                logger.warn("Buffer allocator starting with Arrow's bounds checking enabled. This might impact performance.");
            }
            return null;
        });
    }

    private RootAllocator createRootAllocator(final long limit) {
        return AccessController.doPrivileged((PrivilegedAction<RootAllocator>) () -> new RootAllocator(limit));
    }

    /**
     * The single read of rootManager keeps every value from the same manager even if
     * clusterChanged swaps it meanwhile. The second field is always 0, and an unstarted service
     * reports all zeros.
     */
    public BufferAllocatorStats getStats() {
        final RootBufferManager manager = rootManager;
        if (manager != null) {
            final BufferAllocator allocator = manager.getAllocator();
            return new BufferAllocatorStats(
                    manager.getAllocatedMemory(),
                    0L,
                    allocator.getInitReservation(),
                    allocator.getAllocatedMemory(),
                    allocator.getPeakMemoryAllocation(),
                    allocator.getLimit()
            );
        } else {
            return new BufferAllocatorStats(
                    0L, 0L, 0L, 0L, 0L, 0L
            );
        }
    }

    @Override
    protected void doStop() {}

    @Override
    protected void doClose() throws IOException {
        logger.debug("Closing buffer allocator service");
        // Unregistering before closing stops later cluster events from replacing or reconfiguring
        // the manager being closed.
        clusterService.removeListener(this);

        if (rootManager != null) {
            rootManager.close();
        }
    }

    @Override
    public void clusterChanged(final ClusterChangedEvent event) {
        if (event.state().getNodes().getMasterNode() == null) {

            // Cluster has no master.
            // At this stage, we clear the allocator if it has allocated some memory.
            final RootBufferManager oldManager = rootManager;
            // With nothing allocated the existing manager and its job managers are kept.
            if (oldManager.getAllocatedMemory() != 0L) {
                logger.warn("Master node has left: clearing buffer allocator");
                // Reusing the old allocator's limit carries any dynamic limit over to the new
                // allocator.
                final long limit = oldManager.getAllocator().getLimit();
                // The new manager is published before the old one is closed, so callers never see
                // a closed manager. Closing the old one also closes all its job and task managers.
                rootManager = new RootBufferManager(createRootAllocator(limit), settings);
                oldManager.close(); // we close the root manager to free all associated memory
            }

        } else if (event.metadataChanged()) {

            // Dynamic Settings are available and have changed.
            // To resolve the correct value, we combine the dynamic value (from cluster status)
            // with the setting (from static configuration).
            // We pass the former as highest priority value so that it has precedence over the static value.
            final Settings dynamicSettings = event.state().metadata().settings();
            // The dynamic cluster value takes precedence: static 1 GiB and dynamic 512 MiB give
            // 512 MiB. Without a dynamic value the static one is used, and with neither the
            // setting's default is used.
            final long rootLimit = (long) RootBufferManager.ROOT_LIMIT_SETTING.get(dynamicSettings, settings);
            // Only the root allocator's limit changes; existing job and task allocators keep the
            // limits they were created with.
            rootManager.getAllocator().setLimit(rootLimit);

        }
    }
}
