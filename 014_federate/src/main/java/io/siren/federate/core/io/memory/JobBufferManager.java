/*
 * Middle level of the buffer manager tree: one per job, created by RootBufferManager. It holds an
 * Arrow child allocator of the root allocator and a map of task managers keyed by task id. The job
 * limit is read once, in the constructor, from cluster metadata settings with node settings as
 * fallback, so a dynamic change affects only jobs created afterwards. Task managers are created
 * and looked up only while this manager is open.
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

public class JobBufferManager extends BufferManager {

    public static final String jobLimitSettingKey = "siren.memory.job.limit";

    /**
     * Node settings, passed on to each TaskBufferManager for its own limit lookup.
     */
    private final Settings settings;

    /**
     * Defaults to the root buffer's limit.
     */
    public static final Setting<ByteSizeValue> JOB_LIMIT = SettingFactory.byteSizeSetting(
        jobLimitSettingKey,
        settings -> Long.toString(RootBufferManager.ROOT_LIMIT.get(settings).getBytes()),
        new Setting.Validator<ByteSizeValue>() {

            // Single-value check: negative byte counts are rejected, while zero passes.
            @Override
            public void validate(ByteSizeValue value) {
                checkNonNegative(value);
            }

            public void checkNonNegative(ByteSizeValue value) {
                if (value.getBytes() < 0) {
                    throw new BufferAllocatorException("Invalid value [%s] for setting [%s] which must be a positive number"
                        .formatted(value.getBytes(), jobLimitSettingKey));
                }
            }

            // Cross-setting check; Elasticsearch fills the map with the settings returned by
            // settings() below, so the ROOT_LIMIT value is available here.
            @Override
            public void validate(ByteSizeValue value, Map<Setting<?>, Object> settings) {
                checkAgainstRootLimit(value, settings);
            }

            public void checkAgainstRootLimit(ByteSizeValue value, Map<Setting<?>, Object> settings) {
                if (settings.containsKey(RootBufferManager.ROOT_LIMIT)) {
                    long rootLimit = ((ByteSizeValue) settings.get(RootBufferManager.ROOT_LIMIT)).getBytes();
                    // Only a strictly larger value fails: with a root limit of 1000 bytes, 1000 is
                    // accepted and 1001 throws a SettingsException.
                    if (value.getBytes() > rootLimit) {
                        throw new SettingsException(
                            "The job buffer memory limit (%s) must be lower than the root memory limit (%s). See %s."
                                .formatted(value.getBytes(), rootLimit, jobLimitSettingKey));
                    }
                }
            }

            @Override
            public Iterator<Setting<?>> settings() {
                List<Setting<?>> settings = List.of(RootBufferManager.ROOT_LIMIT);
                return settings.iterator();
            }
    }, Setting.Property.NodeScope, Setting.Property.Dynamic);

    public JobBufferManager(ClusterState state, String jobId, RootBufferManager rootManager, Settings settings) {
        // The initial reservation is 0, so nothing is taken from the root until buffers are
        // allocated; createChildAllocator throws if the root manager is already closed.
        super(rootManager.createChildAllocator(jobId, 0, computeLimit(state, settings)), rootManager);
        this.settings = settings;
    }

    static long computeLimit(ClusterState state, Settings settings) {
        return JOB_LIMIT.get(state.metadata().settings(), settings).getBytes();
    }

    public TaskBufferManager createTaskManager(ClusterState state, String taskId) {
        if (isClosed()) {
            throw new BufferAllocatorAlreadyClosedException("Unable to create task buffer manager: job buffer manager is closed");
        }
        // A duplicate task id throws and leaves the existing manager in place; the new manager,
        // and its allocator, are built only when the id is absent.
        if (!childManagers.containsKey(taskId)) {
            childManagers.put(taskId, new TaskBufferManager(state, taskId, this, settings));
            return getTaskManager(taskId);
        } else {
            throw new BufferAllocatorException("Buffer manager for task {} already exists", taskId);
        }
    }

    public TaskBufferManager getTaskManager(String taskId) {
        if (isClosed()) {
            throw new BufferAllocatorAlreadyClosedException("Unable to retrieve task buffer manager: job buffer manager is closed");
        }
        if (childManagers.containsKey(taskId)) {
            return (TaskBufferManager) childManagers.get(taskId);
        } else {
            throw new BufferAllocatorException("Buffer manager for task {} does not exist", taskId);
        }
    }

    @Override
    protected String describeScope() {
        // Prefixes the root's description, giving for example root(300/1000), job(120/500).
        StringBuilder b = new StringBuilder();
        b.append(parentManager.describeScope());
        b.append(", ");
        b.append(String.format("job(%d/%d)", getAllocatedMemory(), getAllocatorLimit()));
        return b.toString();
    }
}
