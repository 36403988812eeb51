/*
 * Top of the buffer manager hierarchy, wrapping a RootAllocator and keeping job managers keyed by
 * job id. ROOT_LIMIT_SETTING defaults to the smaller of 1 GiB and Netty's maximum direct memory,
 * and its parser rejects negative values and values above that maximum. Creating, fetching or
 * checking for a job manager throws BufferManagerClosedException once this manager is closed.
 */
package io.siren.federate.core.io.memory;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.function.BiFunction;

import org.apache.arrow.memory.RootAllocator;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Setting.Property;
import org.elasticsearch.common.settings.Settings;

import io.netty.util.internal.PlatformDependent;

/**
 * Root buffer manager; creates the buffer managers of jobs.
 */
public class RootBufferManager extends BufferManager {

    private final Settings settings;

    /**
     * 1024 * 1024 * 1024 = 1,073,741,824 bytes.
     */
    public static final long DEFAULT_ROOT_LIMIT = 1024 * 1024 * 1024L;

    public static final String ROOT_LIMIT_SETTING_KEY = "siren.memory.root.limit";

    static final BiFunction<String, Long, String> INVALID_VALUE_MESSAGE = (rootLimit, maxDirectMemory) -> "Invalid value [%s] for setting [%s] which must be a positive number, lower than the JVM option -XX:MaxDirectMemorySize=%s".formatted(rootLimit, ROOT_LIMIT_SETTING_KEY, maxDirectMemory);

    public static final Setting<Long> ROOT_LIMIT_SETTING = new Setting<>(
            ROOT_LIMIT_SETTING_KEY,
            (settings) -> AccessController.doPrivileged((PrivilegedAction<String>) () -> Long.toString(Math.min(DEFAULT_ROOT_LIMIT, PlatformDependent.maxDirectMemory()))),
            (s) -> AccessController.doPrivileged((PrivilegedAction<Long>) () -> {
                final long maxDirectMemory = PlatformDependent.maxDirectMemory();
                final long value = Long.parseLong(s);
                // Checked every time the setting is parsed, dynamic updates included: "-1", or any
                // value above the maximum direct memory, throws BufferAllocationException.
                if (value < 0L || value > maxDirectMemory) {
                    throw new BufferAllocationException(INVALID_VALUE_MESSAGE.apply(s, maxDirectMemory));
                }
                return value;
            }),
            Property.NodeScope,
            Property.Dynamic
    );

    public RootBufferManager(final RootAllocator allocator, final Settings settings) {
        super(allocator);
        this.settings = settings;
    }

    public JobBufferManager createJobManager(final ClusterState state, final String jobId) {
        if (isClosed()) {
            throw new BufferManagerClosedException("Unable to create job buffer manager: root buffer manager is closed");
        }
        // A repeated job id is rejected rather than replacing the live manager and its allocator.
        if (!childManagers.containsKey(jobId)) {
            childManagers.put(jobId, new JobBufferManager(state, jobId, this, settings));
            return getJobManager(jobId);
        }
        throw new BufferAllocationException("Buffer manager for job {} already exists", jobId);
    }

    public JobBufferManager getJobManager(final String jobId) {
        if (isClosed()) {
            throw new BufferManagerClosedException("Unable to retrieve job buffer manager: root buffer manager is closed");
        }
        if (childManagers.containsKey(jobId)) {
            return (JobBufferManager) childManagers.get(jobId);
        }
        throw new BufferAllocationException("Buffer manager for job {} does not exist", jobId);
    }

    /**
     * Unlike getJobManager, an unknown id gives false instead of an exception.
     */
    public boolean hasJobManager(final String jobId) {
        if (isClosed()) {
            throw new BufferManagerClosedException("Unable to retrieve job buffer manager: root buffer manager is closed");
        }
        return childManagers.containsKey(jobId);
    }

    @Override
    protected String describe() {
        // Formats as root(allocated/limit) in bytes; child managers prepend this to their own
        // text.
        return String.format("root(%d/%d)", getAllocatedMemory(), getLimit());
    }

}
