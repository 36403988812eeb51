/*
 * Middle level of the tree: a job manager takes a child allocator from the root manager and hands
 * out task managers keyed by task id. Its maximum comes from the job limit, read from cluster
 * metadata and then from node settings. When that limit is unset it falls back to the root limit.
 * Its validator rejects negative values and values above the root limit.
 */
package io.siren.federate.core.io.memory;

import io.siren.federate.core.util.SettingUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.settings.SettingsException;
import org.elasticsearch.common.unit.ByteSizeValue;

public class JobBufferManager extends BufferManager {

    public static final String JOB_LIMIT_SETTING_KEY = "siren.memory.job.limit";
    private final Settings settings;

    /**
     * Node-scoped and dynamic. Because it falls back to the root limit, a job may by default use
     * the whole root allocation.
     */
    public static final Setting<ByteSizeValue> JOB_LIMIT = SettingUtils.fallbackByteSizeSetting(
            JOB_LIMIT_SETTING_KEY,
            RootBufferManager.ROOT_LIMIT,
            new Setting.Validator<>() {
                @Override
                public void validate(ByteSizeValue value) {
                    checkPositive(value);
                }

                @Override
                public void validate(ByteSizeValue value, Map<Setting<?>, Object> settings) {
                    checkLimit(value, settings);
                }

                @Override
                public Iterator<Setting<?>> settings() {
                    List<Setting<?>> settings = List.of(RootBufferManager.ROOT_LIMIT);
                    return settings.iterator();
                }

                public void checkLimit(ByteSizeValue current, Map<Setting<?>, Object> settings) {
                    // Compares only when the map holds a root limit. For example, a job limit of
                    // 2gb against a root limit of 1gb throws, while equal values pass.
                    if (settings.containsKey(RootBufferManager.ROOT_LIMIT)) {
                        ByteSizeValue rootLimit = (ByteSizeValue) settings.get(RootBufferManager.ROOT_LIMIT);
                        if (current.getBytes() > rootLimit.getBytes()) {
                            throw new SettingsException(
                            "The job buffer memory limit (%s) must be lower than the root memory limit (%s). See %s."
                                    .formatted(current, rootLimit, JOB_LIMIT_SETTING_KEY));
                        }
                    }
                }

                public void checkPositive(ByteSizeValue value) {
                    // Only negative sizes fail; zero passes and gives a job that can allocate
                    // nothing.
                    if (value.getBytes() < 0) {
                        throw new BufferAllocatorException("Invalid value [%s] for setting [%s] which must be a positive number"
                                .formatted(value, JOB_LIMIT_SETTING_KEY));
                    }
                }
            },
            Setting.Property.NodeScope, Setting.Property.Dynamic
    );

    public JobBufferManager(ClusterState state, String jobId, RootBufferManager parent, Settings settings) {
        // The root creates the allocator under its read lock with no initial reservation, so
        // construction fails with BufferAllocatorAlreadyClosedException once the root is closed.
        super(parent.createChildAllocator(jobId, 0, resolveLimit(state, settings)), parent);
        this.settings = settings;
    }

    static long resolveLimit(ClusterState state, Settings settings) {
        // Reads metadata first and falls back to node settings, then to the root limit.
        return JOB_LIMIT.get(state.metadata().settings(), settings).getBytes();
    }

    public TaskBufferManager createTaskManager(ClusterState state, String taskId) {
        if (isClosed()) {
            throw new BufferAllocatorAlreadyClosedException("Unable to create task buffer manager: job buffer manager is closed");
        }
        // A duplicate task id throws and leaves the existing manager in place. A new one is
        // returned by looking it up again after it is stored.
        if (!children.containsKey(taskId)) {
            children.put(taskId, new TaskBufferManager(state, taskId, this, settings));
            return getTaskManager(taskId);
        } else {
            throw new BufferAllocatorException("Buffer manager for task {} already exists", taskId);
        }
    }

    public TaskBufferManager getTaskManager(String taskId) {
        if (isClosed()) {
            throw new BufferAllocatorAlreadyClosedException("Unable to retrieve task buffer manager: job buffer manager is closed");
        }
        if (children.containsKey(taskId)) {
            // The cast holds because createTaskManager stores only TaskBufferManager instances in
            // this map.
            return (TaskBufferManager) children.get(taskId);
        } else {
            throw new BufferAllocatorException("Buffer manager for task {} does not exist", taskId);
        }
    }

    @Override
    protected String describeLevel() {
        // Prefixes the root's summary to this job's usage and limit in bytes, for example
        // "root(100/1073741824), job(40/536870912)".
        StringBuilder builder = new StringBuilder();
        builder.append(parent.describeLevel());
        builder.append(", ");
        builder.append(String.format("job(%d/%d)", getAllocatedMemory(), getLimit()));
        return builder.toString();
    }
}
