/*
 * Leaf level of the tree: a task manager holds a child allocator taken from its job manager and
 * creates no children of its own. Its maximum comes from the task limit, which falls back to the
 * job limit and, through that, to the root limit. The validator rejects negative values and values
 * above the job limit.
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

public class TaskBufferManager extends BufferManager {

    public static final String TASK_LIMIT_SETTING_KEY= "siren.memory.task.limit";

    /**
     * Alias used both as the fallback of the task limit and in resolveLimit.
     */
    private static final Setting<ByteSizeValue> JOB_LIMIT_SETTING = JobBufferManager.JOB_LIMIT;

    public static final Setting<ByteSizeValue> TASK_LIMIT = SettingUtils.fallbackByteSizeSetting(
            TASK_LIMIT_SETTING_KEY,
            JOB_LIMIT_SETTING,
            new Setting.Validator<>() {
                @Override
                public void validate(ByteSizeValue value) {
                    checkPositive(value);
                }

                @Override
                public void validate(ByteSizeValue value, Map<Setting<?>, Object> settings) {
                    // Receives the values of the settings listed by settings() below, so only the
                    // job limit can be compared.
                    checkLimit(value, settings);
                }

                @Override
                public Iterator<Setting<?>> settings() {
                    List<Setting<?>> settings = List.of(JobBufferManager.JOB_LIMIT);
                    return settings.iterator();
                }

                public void checkLimit(ByteSizeValue current, Map<Setting<?>, Object> settings) {
                    // Compares only when the job limit is present. For example, a task limit of
                    // 600mb with a job limit of 500mb throws, while 500mb passes.
                    if (settings.containsKey(JobBufferManager.JOB_LIMIT)) {
                        ByteSizeValue jobLimit = (ByteSizeValue) settings.get(JobBufferManager.JOB_LIMIT);
                        if (current.getBytes() > jobLimit.getBytes()) {
                            throw new SettingsException(
                                    "The task buffer memory limit (%s) must be lower than the job memory limit (%s). See %s."
                                            .formatted(current, jobLimit, TASK_LIMIT_SETTING_KEY));
                        }
                    }
                }

                public void checkPositive(ByteSizeValue value) {
                    // Zero passes and gives a task that can allocate nothing; only negative sizes
                    // fail.
                    if (value.getBytes() < 0) {
                        throw new BufferAllocatorException("Invalid value [%s] for setting [%s] which must be a positive number"
                                .formatted(value, TASK_LIMIT_SETTING_KEY));
                    }
                }
            },
            Setting.Property.NodeScope, Setting.Property.Dynamic
    );

    public TaskBufferManager(ClusterState state, String taskId, JobBufferManager parent, Settings settings) {
        // The job creates the allocator under its read lock with no initial reservation, so this
        // fails once the job is closed. Settings are not kept, since a task creates no children.
        super(parent.createChildAllocator(taskId, 0, resolveLimit(state, settings)), parent);
    }

    private static long resolveLimit(ClusterState state, Settings settings) {
        // Passes the task setting, its job fallback, the metadata settings and the node settings
        // to SettingUtils.resolveSetting, and uses the resulting byte count as the allocator
        // maximum.
        return SettingUtils.resolveSetting(TASK_LIMIT, JOB_LIMIT_SETTING, state.metadata().settings(), settings).getBytes();
    }

    @Override
    protected String describeLevel() {
        // Chains the job's summary, which already includes the root's, for example
        // "root(100/1073741824), job(40/536870912), task(10/268435456)".
        StringBuilder builder = new StringBuilder();
        builder.append(parent.describeLevel());
        builder.append(", ");
        builder.append(String.format("task(%d/%d)", getAllocatedMemory(), getLimit()));
        return builder.toString();
    }
}
