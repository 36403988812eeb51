/*
 * Buffer manager for one job, whose Arrow allocator is a child of the root allocator capped by
 * siren.memory.job.limit and which keeps task managers keyed by task id. The job limit setting
 * defaults to the resolved root limit and is validated against it. The constructor resolves the
 * limit from cluster metadata over node settings, then asks the root manager for a child
 * allocator, which fails if the root is already closed.
 */
package io.siren.federate.core.io.memory;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Setting.Property;
import org.elasticsearch.common.settings.Setting.SimpleKey;
import org.elasticsearch.common.settings.Setting.Validator;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.settings.SettingsException;

/**
 * Buffer manager of a job; creates the buffer managers of its tasks.
 */
public class JobBufferManager extends BufferManager {

    private final Settings settings;

    public static final String JOB_LIMIT_SETTING_KEY = "siren.memory.job.limit";

    /**
     * With nothing configured, the default makes the job limit equal the root limit, for example
     * min(1 GiB, max direct memory).
     */
    public static final Setting<Long> JOB_LIMIT_SETTING = new Setting<>(
            new SimpleKey(JOB_LIMIT_SETTING_KEY),
            (settings) -> Long.toString(RootBufferManager.ROOT_LIMIT_SETTING.get(settings)),
            Long::valueOf,
            new Validator<Long>() {

                @Override
                public void validate(Long value) {
                    if (value < 0L) {
                        throw new BufferAllocationException("Invalid value [%s] for setting [%s] which must be a positive number".formatted(value, JOB_LIMIT_SETTING_KEY));
                    }
                }

                // Runs only when the root limit is available. An equal value passes: job 1 GiB
                // with root 1 GiB is accepted, while job 2 GiB is rejected.
                @Override
                public void validate(Long jobLimit, Map<Setting<?>, Object> settings) {
                    if (settings.containsKey(RootBufferManager.ROOT_LIMIT_SETTING)) {
                        final long rootLimit = (long) settings.get(RootBufferManager.ROOT_LIMIT_SETTING);
                        if (jobLimit > rootLimit) {
                            throw new SettingsException("The job buffer memory limit (%s) must be lower than the root memory limit (%s). See %s."
                                    .formatted(jobLimit, rootLimit, JOB_LIMIT_SETTING_KEY));
                        }
                    }
                }

                // Declaring the root limit as a dependency makes the settings framework pass its
                // value to the cross-setting validate.
                @Override
                public Iterator<Setting<?>> settings() {
                    final List<Setting<?>> settings = List.of(RootBufferManager.ROOT_LIMIT_SETTING);
                    return settings.iterator();
                }
            },
            Property.NodeScope,
            Property.Dynamic
    );

    public JobBufferManager(final ClusterState state, final String jobId, final RootBufferManager parent, final Settings settings) {
        // The allocator is named after jobId, the same key the root manager stores this job under,
        // so BufferManager.close can remove it from the parent by allocator name.
        super(parent.createChildAllocator(jobId, 0L, resolveLimit(state, settings)), parent);
        this.settings = settings;
    }

    static long resolveLimit(final ClusterState state, final Settings settings) {
        return JOB_LIMIT_SETTING.get(state.metadata().settings(), settings);
    }

    public TaskBufferManager createTaskManager(final ClusterState state, final String taskId) {
        if (isClosed()) {
            throw new BufferManagerClosedException("Unable to create task buffer manager: job buffer manager is closed");
        }
        // A repeated task id is rejected with BufferAllocationException. A new manager is returned
        // through the same lookup getTaskManager uses.
        if (!childManagers.containsKey(taskId)) {
            childManagers.put(taskId, new TaskBufferManager(state, taskId, this, settings));
            return getTaskManager(taskId);
        }
        throw new BufferAllocationException("Buffer manager for task {} already exists", taskId);
    }

    public TaskBufferManager getTaskManager(final String taskId) {
        if (isClosed()) {
            throw new BufferManagerClosedException("Unable to retrieve task buffer manager: job buffer manager is closed");
        }
        if (childManagers.containsKey(taskId)) {
            return (TaskBufferManager) childManagers.get(taskId);
        }
        // An unknown task id throws rather than returning null.
        throw new BufferAllocationException("Buffer manager for task {} does not exist", taskId);
    }

    @Override
    protected String describe() {
        final StringBuilder builder = new StringBuilder();
        // Prefixes the parent's text, giving for example "root(0/1073741824), job(0/1073741824)".
        builder.append(parent.describe());
        builder.append(", ");
        builder.append(String.format("job(%d/%d)", getAllocatedMemory(), getLimit()));
        return builder.toString();
    }

}
