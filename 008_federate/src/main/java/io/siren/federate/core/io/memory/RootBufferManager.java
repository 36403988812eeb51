/*
 * Top of the tree: it wraps the node's RootAllocator and keeps job managers keyed by job id, each
 * job holding its own task managers. The root limit setting defaults to the smaller of 1 GiB and
 * the JVM's maximum direct memory. Its validator rejects any value outside 0 through that maximum.
 * Create, get and has calls all throw once the manager is closed.
 */
package io.siren.federate.core.io.memory;

import io.siren.federate.core.util.SettingUtils;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.function.BiFunction;

import org.apache.arrow.memory.RootAllocator;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.ByteSizeValue;

import io.netty.util.internal.PlatformDependent;

public class RootBufferManager extends BufferManager {

    // Default root limit, 1G or the max direct memory, whichever is smaller, see ROOT_LIMIT setting.
    public static final long DEFAULT_LIMIT = 1024 * 1024 * 1024L;

    public static final String ROOT_LIMIT_SETTING_KEY = "siren.memory.root.limit";
    private final Settings settings;

    /**
     * Takes the rejected value in bytes, as a string, and the maximum direct memory, and builds
     * the validation message.
     */
    static final BiFunction<String, Long, String> LIMIT_ERROR_FORMATTER =
    (rootLimit, maxDirectMemory) ->
            "Invalid value [%s] for setting [%s] which must be a positive number, lower than the JVM option -XX:MaxDirectMemorySize=%s"
                    .formatted(rootLimit, ROOT_LIMIT_SETTING_KEY, maxDirectMemory);


    public static final Setting<ByteSizeValue> ROOT_LIMIT = SettingUtils.byteSizeSetting(
            ROOT_LIMIT_SETTING_KEY,
            (Settings s) -> AccessController.doPrivileged((PrivilegedAction<String>) () -> ByteSizeValue.ofBytes(Math.min(DEFAULT_LIMIT, PlatformDependent.maxDirectMemory())).toString()),
            (limit) -> {
                // The value returned from the privileged block is discarded; only the exception
                // matters. For example, with 2gb of direct memory, 3gb or a negative value throws
                // and 2gb passes.
                AccessController.doPrivileged((PrivilegedAction<ByteSizeValue>) () -> {
                    long maxDirectMemory = PlatformDependent.maxDirectMemory();
                    long value = limit.getBytes();
                    if (value >= 0 && value <= maxDirectMemory) {
                        return limit;
                    }
                    throw new BufferAllocatorException(
                            LIMIT_ERROR_FORMATTER.apply(Long.toString(value), maxDirectMemory)
                    );
                });
            },
            Setting.Property.NodeScope, Setting.Property.Dynamic
    );

    public RootBufferManager(RootAllocator allocator, Settings settings) {
        // Has no parent, so closing it only closes its jobs and the allocator.
        super(allocator);
        this.settings = settings;
    }

    public JobBufferManager createJobManager(ClusterState state, String jobId) {
        if (isClosed()) {
            throw new BufferAllocatorAlreadyClosedException("Unable to create job buffer manager: root buffer manager is closed");
        }
        // A duplicate job id throws and keeps the existing manager. The new manager takes its
        // allocator under this manager's read lock before it is stored.
        if (!children.containsKey(jobId)) {
            children.put(jobId, new JobBufferManager(state, jobId, this, settings));
            return getJobManager(jobId);
        } else {
            throw new BufferAllocatorException("Buffer manager for job {} already exists", jobId);
        }
    }

    public JobBufferManager getJobManager(String jobId) {
        if (isClosed()) {
            throw new BufferAllocatorAlreadyClosedException("Unable to retrieve job buffer manager: root buffer manager is closed");
        }
        if (children.containsKey(jobId)) {
            // The cast holds because createJobManager puts only JobBufferManager instances in this
            // map.
            return (JobBufferManager) children.get(jobId);
        } else {
            throw new BufferAllocatorException("Buffer manager for job {} does not exist", jobId);
        }
    }

    public boolean hasJobManager(String jobId) {
        // Throws rather than returning false once closed, so callers can tell a closed root from
        // an absent job.
        if (isClosed()) {
            throw new BufferAllocatorAlreadyClosedException("Unable to retrieve job buffer manager: root buffer manager is closed");
        }
        return children.containsKey(jobId);
    }

    @Override
    protected String describeLevel() {
        // Usage and limit in bytes, for example "root(0/1073741824)". Job and task summaries build
        // on this one.
        return String.format("root(%d/%d)", getAllocatedMemory(), getLimit());
    }
}
