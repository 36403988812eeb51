/*
 * Owns the node-wide root buffer manager, the top of a root, job and task tree of Arrow
 * allocators. On start it checks that Netty has Unsafe access and direct arenas, builds a
 * RootAllocator capped by the root limit setting, and then registers for cluster state events. On
 * each metadata change it pushes the current root limit onto that allocator. Callers reach job
 * managers through it, read memory statistics from it, or swap the root manager for a fresh one
 * that keeps the same limit.
 */
package io.siren.federate.core.io.memory;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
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

/**
 * A buffer allocator service that lives and operates at the node-level.
 *
 * This service creates the root buffer manager, closes it when the node is stopped,
 * and reapplies the root memory limit when the cluster metadata settings change.
 */
public class BufferAllocatorService extends AbstractLifecycleComponent implements ClusterStateListener {

    private static final Logger logger = LogManager.getLogger(BufferAllocatorService.class);

    private final ClusterService clusterService;
    /**
     * Null until doStart succeeds. It is volatile because it is written on start and on recreation
     * but read from other threads, so readers go through getRootManager or copy it into a local
     * first.
     */
    private volatile RootBufferManager rootManager;
    private final Settings settings;

    public BufferAllocatorService(Settings settings, ClusterService clusterService) {

        this.settings = settings;
        this.clusterService = clusterService;

        // Grouped registration for the root, job and task limits: the first lambda is the consumer
        // and does nothing, the second is the validator. The validator only reads each limit, so
        // each Setting validator runs and a dynamic update that breaks one is rejected, such as a
        // job limit above the root limit. Applying the root limit to the allocator happens in
        // clusterChanged.
        clusterService.getClusterSettings().addSettingsUpdateConsumer(updatedSettings -> {
        }, List.of(RootBufferManager.ROOT_LIMIT, JobBufferManager.JOB_LIMIT, TaskBufferManager.TASK_LIMIT), updatedSettings -> {
            long rootLimit = RootBufferManager.ROOT_LIMIT.get(updatedSettings).getBytes();
            long jobLimit = JobBufferManager.JOB_LIMIT.get(updatedSettings).getBytes();
            long taskLimit = TaskBufferManager.TASK_LIMIT.get(updatedSettings).getBytes();
        });
    }

    public Optional<RootBufferManager> getRootManager() {
        return Optional.ofNullable(rootManager);
    }

    /**
     * Throws an ElasticsearchException while the service has not started; otherwise it delegates,
     * so an unknown job id fails inside RootBufferManager.getJobManager instead.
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
        // start the root manager
        try {
            // The platform checks run before the allocator is built, so missing Unsafe access or
            // zero direct arenas fails start before any allocator exists.
            verifyPlatform();
            long rootLimit = RootBufferManager.ROOT_LIMIT.get(settings).getBytes();
            rootManager = new RootBufferManager(createRootAllocator(rootLimit), settings);
        } catch (Throwable t) {
            // A BufferAllocatorException is rethrown as is; any other failure is wrapped, so a
            // failed start always surfaces as a BufferAllocatorException.
            if (t instanceof BufferAllocatorException) {
                throw t;
            } else {
                throw new BufferAllocatorException("Cannot start the buffer allocator service", t);
            }
        }
        // set this service as a listener for cluster state change events
        clusterService.addListener(this);
    }

    private void verifyPlatform() {
        // The Netty probes run inside doPrivileged so they can read JVM internals and system
        // properties when a security manager is installed.
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            // Verify Unsafe is supported.
            if (!PlatformDependent.hasUnsafe()) {
                throw new BufferAllocatorException("Cannot start the buffer allocator service: no Unsafe access.");
            } else {
                logger.info("Buffer allocator service starting with PlatformDependent.hasUnsafe(): true");
            }

            // Verify maxDirectMemory is available.
            long maxDirectMemory = PlatformDependent.maxDirectMemory();
            // Max direct memory is only logged here; the root limit validator is where it bounds a
            // value.
            logger.info("Buffer allocator service starting with maxDirectMemory={}", maxDirectMemory);

            // Verify enough arenas.
            if (PooledByteBufAllocator.defaultNumDirectArena() == 0) {
                throw new BufferAllocatorException("Cannot start the buffer allocator service: default number of direct arenas is 0. " +
                        "You should probably increase the direct memory limit (maxDirectMemory={}) using the setting `siren.memory.root.limit`.",
                        maxDirectMemory);
            } else {
                logger.info("Buffer allocator service starting with defaultNumDirectArenas={}", PooledByteBufAllocator.defaultNumDirectArena());
            }

            // Warning: netty bytebuf bound checks.
            if (SystemPropertyUtil.getBoolean("siren.io.netty.buffer.bytebuf.checkAccessible", false)) {
                logger.warn("Buffer allocator starting with siren.io.netty.buffer.bytebuf.checkAccessible=true. This might impact performance.");
            }

            // Warning: arrow bound checks
            if (BoundsChecking.BOUNDS_CHECKING_ENABLED) {
                logger.warn("Buffer allocator starting with Arrow's bounds checking enabled. This might impact performance.");
            }

            return null;
        });
    }

    /**
     * The allocator is also built inside doPrivileged, with the limit resolved by doStart or
     * copied by recreateRootManager.
     */
    private RootAllocator createRootAllocator(long limit) {
        return AccessController.doPrivileged((PrivilegedAction<RootAllocator>) () -> new RootAllocator(limit));
    }

    public MemoryStats getStats() {
        // Copies the field into a local so that a concurrent recreateRootManager cannot swap the
        // manager between the reads below.
        RootBufferManager manager = rootManager;
        if (manager != null) {
            BufferAllocator allocator = manager.getAllocator();
            // Arguments in order: root allocated bytes, direct memory passed as 0, initial
            // reservation, allocated bytes, peak, and limit. The first and fourth read the same
            // allocator counter at slightly different moments.
            return new MemoryStats(
                    manager.getAllocatedMemory(),
                    0,
                    allocator.getInitReservation(),
                    allocator.getAllocatedMemory(),
                    allocator.getPeakMemoryAllocation(),
                    allocator.getLimit()
            );
        } else {
            // Before start, or after a failed start, every figure is reported as zero.
            return new MemoryStats(0,0,0,0,0,0);
        }
    }

    @Override
    protected void doStop() {

    }

    @Override
    protected void doClose() throws IOException {
        logger.debug("Closing buffer allocator service");
        // Unregisters before closing, so no later clusterChanged call reaches the closed root.
        // Closing the root closes every job and task manager beneath it.
        clusterService.removeListener(this);
        if (rootManager != null) {
            rootManager.close();
        }
    }

    @Override
    public void clusterChanged(ClusterChangedEvent event) {
        // reapply the root limit from the cluster metadata settings
        if(event.metadataChanged()) {
            // Metadata settings take precedence and node settings are the fallback. For example, a
            // node value of 512mb with a metadata value of 256mb gives a 256mb limit. When neither
            // source sets the key, the setting's default applies.
            Settings dynamicSettings = event.state().metadata().settings();
            long rootLimit = RootBufferManager.ROOT_LIMIT.get(dynamicSettings, settings).getBytes();
            // Changes the limit of the live allocator. Child allocators keep their own maximums
            // but still draw from this one.
            rootManager.getAllocator().setLimit(rootLimit);
        }
    }

    public void recreateRootManager() {
        // Reads the current limit so that any value set by clusterChanged carries over.
        // Try-with-resources closes the old manager, with all its job and task managers, only
        // after the new one is assigned.
        long limit = rootManager.getAllocator().getLimit();
        try (RootBufferManager old = rootManager) {
            rootManager = new RootBufferManager(createRootAllocator(limit), settings);
        }
    }

}
