/*
 * Lowest level of the buffer manager tree: one per task, created by JobBufferManager with an Arrow
 * child allocator of the job's allocator, so its allocations also count against the job and root
 * allocators. The task limit setting defaults to the job limit and is validated against it. The
 * limit is read once, in the constructor, from cluster metadata settings with node settings as
 * fallback.
 */
package io.siren.federate.core.io.memory;

import io.siren.federate.core.util.SettingFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.settings.SettingsException;
import org.elasticsearch.common.unit.ByteSizeValue;

public class TaskBufferManager extends BufferManager {

    public static final String taskLimitSettingKey = "siren.memory.task.limit";

    /**
     * Defaults to the job buffer's limit.
     */
    public static final Setting<ByteSizeValue> TASK_LIMIT = SettingFactory.byteSizeSetting(
        taskLimitSettingKey,
        settings -> Long.toString(JobBufferManager.JOB_LIMIT.get(settings).getBytes()),
        new Setting.Validator<ByteSizeValue>() {

            // Rejects negative sizes; zero is allowed.
            @Override
            public void validate(ByteSizeValue value) {
                checkNonNegative(value);
            }

            public void checkNonNegative(ByteSizeValue value) {
                if (value.getBytes() < 0) {
                    throw new BufferAllocatorException("Invalid value [%s] for setting [%s] which must be a positive number"
                        .formatted(value.getBytes(), taskLimitSettingKey));
                }
            }

            // Elasticsearch supplies the JOB_LIMIT value in the map because settings() below
            // declares it as a dependency.
            @Override
            public void validate(ByteSizeValue value, Map<Setting<?>, Object> settings) {
                checkAgainstJobLimit(value, settings);
            }

            public void checkAgainstJobLimit(ByteSizeValue value, Map<Setting<?>, Object> settings) {
                if (settings.containsKey(JobBufferManager.JOB_LIMIT)) {
                    long jobLimit = ((ByteSizeValue) settings.get(JobBufferManager.JOB_LIMIT)).getBytes();
                    // A value equal to the job limit is accepted: with a job limit of 500 bytes,
                    // 500 passes and 501 throws a SettingsException.
                    if (value.getBytes() > jobLimit) {
                        throw new SettingsException(
                            "The task buffer memory limit (%s) must be lower than the job memory limit (%s). See %s."
                                .formatted(value.getBytes(), jobLimit, taskLimitSettingKey));
                    }
                }
            }

            @Override
            public Iterator<Setting<?>> settings() {
                List<Setting<?>> settings = List.of(JobBufferManager.JOB_LIMIT);
                return settings.iterator();
            }
    }, Setting.Property.NodeScope, Setting.Property.Dynamic);

    public TaskBufferManager(ClusterState state, String taskId, JobBufferManager jobManager, Settings settings) {
        // Uses a zero initial reservation, and throws if the job manager is already closed; the
        // node settings serve only the limit lookup and are not kept.
        super(jobManager.createChildAllocator(taskId, 0, computeLimit(state, settings)), jobManager);
    }

    private static long computeLimit(ClusterState state, Settings settings) {
        return TASK_LIMIT.get(state.metadata().settings(), settings).getBytes();
    }

    @Override
    protected String describeScope() {
        // Yields for example root(300/1000), job(120/500), task(40/200).
        StringBuilder b = new StringBuilder();
        b.append(parentManager.describeScope());
        b.append(", ");
        b.append(String.format("task(%d/%d)", getAllocatedMemory(), getAllocatorLimit()));
        return b.toString();
    }
}
