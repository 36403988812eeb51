/*
 * Leaf buffer manager for one task, whose allocator is a child of its job's allocator capped by
 * siren.memory.task.limit. The task limit defaults to the resolved job limit, which defaults to
 * the root limit, so with nothing configured all three levels share one cap. Validation rejects a
 * task limit above the job limit. It creates no child managers of its own.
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
 * Buffer manager of a task.
 */
public class TaskBufferManager extends BufferManager {

    public static final String TASK_LIMIT_SETTING_KEY = "siren.memory.task.limit";

    public static final Setting<Long> TASK_LIMIT_SETTING = new Setting<>(
            new SimpleKey(TASK_LIMIT_SETTING_KEY),
            (settings) -> Long.toString(JobBufferManager.JOB_LIMIT_SETTING.get(settings)),
            Long::valueOf,
            new Validator<Long>() {

                @Override
                public void validate(Long value) {
                    if (value < 0L) {
                        throw new BufferAllocationException("Invalid value [%s] for setting [%s] which must be a positive number".formatted(value, TASK_LIMIT_SETTING_KEY));
                    }
                }

                // Runs only when the job limit is available. Task 256 MiB under job 1 GiB passes;
                // task 2 GiB under job 1 GiB throws SettingsException.
                @Override
                public void validate(Long taskLimit, Map<Setting<?>, Object> settings) {
                    if (settings.containsKey(JobBufferManager.JOB_LIMIT_SETTING)) {
                        final long jobLimit = (long) settings.get(JobBufferManager.JOB_LIMIT_SETTING);
                        if (taskLimit > jobLimit) {
                            throw new SettingsException("The task buffer memory limit (%s) must be lower than the job memory limit (%s). See %s."
                                    .formatted(taskLimit, jobLimit, TASK_LIMIT_SETTING_KEY));
                        }
                    }
                }

                @Override
                public Iterator<Setting<?>> settings() {
                    final List<Setting<?>> settings = List.of(JobBufferManager.JOB_LIMIT_SETTING);
                    return settings.iterator();
                }
            },
            Property.NodeScope,
            Property.Dynamic
    );

    public TaskBufferManager(final ClusterState state, final String taskId, final JobBufferManager parent, final Settings settings) {
        // The settings are not kept because no children are created. The allocator name taskId
        // matches this manager's key in the job's map, so close can remove it.
        super(parent.createChildAllocator(taskId, 0L, resolveLimit(state, settings)), parent);
    }

    private static long resolveLimit(final ClusterState state, final Settings settings) {
        // Dynamic cluster metadata takes precedence over node settings, as in the job and root
        // managers.
        return TASK_LIMIT_SETTING.get(state.metadata().settings(), settings);
    }

    @Override
    protected String describe() {
        final StringBuilder builder = new StringBuilder();
        builder.append(parent.describe());
        builder.append(", ");
        // The full chain reads, for example, "root(0/1073741824), job(0/1073741824),
        // task(0/1073741824)".
        builder.append(String.format("task(%d/%d)", getAllocatedMemory(), getLimit()));
        return builder.toString();
    }

}
