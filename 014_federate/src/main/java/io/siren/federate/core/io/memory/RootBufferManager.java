/*
 * Top of the buffer manager tree: it wraps the node's Arrow RootAllocator and registers one
 * JobBufferManager per job id, passing each one this manager's settings. It also defines the
 * dynamic root limit setting. Both that setting's default and its validation depend on the JVM's
 * maximum direct memory as reported by Netty. Creating, fetching or checking for a job manager
 * first requires that this manager is not closed.
 */
package io.siren.federate.core.io.memory;

import io.siren.federate.core.util.SettingFactory;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.apache.arrow.memory.RootAllocator;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.ByteSizeValue;

import io.netty.util.internal.PlatformDependent;

public class RootBufferManager extends BufferManager {

    public static final long defaultRootLimit = 1073741824;
    public static final String rootLimitSettingKey = "siren.memory.root.limit";

    private final Settings settings;

    /**
     * Takes the rejected value already converted to a string, plus the max direct memory, matching
     * how checkRootLimit calls it.
     */
    static final BiFunction<String, Long, String> invalidValueMessage =
        ((rootLimit, maxDirectMemory) ->
            "Invalid value [%s] for setting [%s] which must be a positive number, lower than the JVM option -XX:MaxDirectMemorySize=%s".formatted(
                rootLimit, rootLimitSettingKey, maxDirectMemory));

    /**
     * The default is the smaller of 1073741824 bytes and the JVM's max direct memory, worked out
     * each time the default is needed; with 536870912 bytes of direct memory, the default becomes
     * 536870912.
     */
    public static final Setting<ByteSizeValue> rootLimitSetting = SettingFactory.byteSizeSetting(
        rootLimitSettingKey,
        ((Function<Settings, String>) settings ->
            AccessController.doPrivileged((PrivilegedAction<String>) () ->
                Long.toString(Math.min(1073741824, PlatformDependent.maxDirectMemory())))),
        RootBufferManager::checkRootLimit,
        Setting.Property.NodeScope, Setting.Property.Dynamic);

    public RootBufferManager(RootAllocator allocator, Settings settings) {
        super(allocator);
        this.settings = settings;
    }

    public JobBufferManager createJobManager(ClusterState state, String jobId) {
        if (isClosed()) {
            throw new BufferAllocatorAlreadyClosedException("Unable to create job buffer manager: root buffer manager is closed");
        }
        // A duplicate job id throws; after the put, the lookup returns the instance just
        // registered.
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
        if (childManagers.containsKey(jobId)) {
            return (JobBufferManager) childManagers.get(jobId);
        } else {
            throw new BufferAllocatorException("Buffer manager for job {} does not exist", jobId);
        }
    }

    /**
     * Throws once closed rather than answering false.
     */
    public boolean hasJobManager(String jobId) {
        if (isClosed()) {
            throw new BufferAllocatorAlreadyClosedException("Unable to retrieve job buffer manager: root buffer manager is closed");
        }
        return childManagers.containsKey(jobId);
    }

    @Override
    protected String describeScope() {
        return String.format("root(%d/%d)", getAllocatedMemory(), getAllocatorLimit());
    }

    /**
     * Accepts 0 through the max direct memory, both ends included: with 536870912 bytes available,
     * 536870912 passes, while 536870913 or -1 throws a BufferAllocatorException.
     */
    private static void checkRootLimit(ByteSizeValue s) {
        AccessController.doPrivileged((PrivilegedAction<ByteSizeValue>) () -> {
            final long maxDirectMemory = PlatformDependent.maxDirectMemory();
            final long value = s.getBytes();
            if (value < 0 || value > maxDirectMemory) {
                throw new BufferAllocatorException(invalidValueMessage.apply(Long.toString(value), maxDirectMemory));
            }
            return s;
        });
    }
}
