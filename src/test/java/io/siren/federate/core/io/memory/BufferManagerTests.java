/*
 * Tests the memory limit settings of the three manager levels and the lifecycle of job and task
 * managers under a root manager. The first test validates settings through a ClusterSettings that
 * registers all three limits, so the checks between a level and its parent can run. The second
 * test builds a root manager on a 1 MiB Arrow allocator and walks through create, lookup,
 * duplicate create, close and use after close.
 */
package io.siren.federate.core.io.memory;

import org.apache.arrow.memory.RootAllocator;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.settings.SettingsException;
import org.elasticsearch.test.ESTestCase;

import java.util.Set;

public class BufferManagerTests extends ESTestCase {

    /**
     * A cluster state holding nothing beyond the default cluster name, shared by every create call
     * in the tests.
     */
    private static final ClusterState STATE = ClusterState.builder(ClusterName.DEFAULT).build();

    public void testJobAndTaskLimitsMayNotExceedTheirParent() {
        ClusterSettings clusterSettings = new ClusterSettings(Settings.EMPTY,
                Set.of(RootBufferManager.ROOT_LIMIT, JobBufferManager.JOB_LIMIT, TaskBufferManager.TASK_LIMIT));
        // Equal limits pass: a job limit of 2mb under a root limit of 2mb is accepted, so a child
        // may equal its parent but not exceed it.
        clusterSettings.validate(Settings.builder().put("siren.memory.root.limit", "2mb").put("siren.memory.job.limit", "2mb").build(), true);
        // A job limit above the root limit fails as an IllegalArgumentException whose cause is the
        // SettingsException raised by the check, hence the assertion on the cause.
        IllegalArgumentException e = expectThrows(IllegalArgumentException.class, () -> clusterSettings.validate(
                Settings.builder().put("siren.memory.root.limit", "1mb").put("siren.memory.job.limit", "2mb").build(), true));
        assertTrue(e.getCause() instanceof SettingsException);
        // The same rule one level down: a task limit of 2mb over a job limit of 1mb, with the root
        // limit left unset.
        e = expectThrows(IllegalArgumentException.class, () -> clusterSettings.validate(
                Settings.builder().put("siren.memory.job.limit", "1mb").put("siren.memory.task.limit", "2mb").build(), true));
        assertTrue(e.getCause() instanceof SettingsException);
    }

    public void testManagersAreCreatedOnceAndNotAfterClose() {
        try (RootBufferManager root = new RootBufferManager(new RootAllocator(1024 * 1024), Settings.EMPTY)) {
            JobBufferManager job = root.createJobManager(STATE, "job");
            assertSame(job, root.getJobManager("job"));
            // A second create with the same job id is refused rather than replacing the manager
            // already registered.
            expectThrows(BufferAllocatorException.class, () -> root.createJobManager(STATE, "job"));

            TaskBufferManager task = job.createTaskManager(STATE, "task");
            assertSame(task, job.getTaskManager("task"));
            // Looking up a task id that was never created throws instead of returning null.
            expectThrows(BufferAllocatorException.class, () -> job.getTaskManager("other"));

            // Closing the job unregisters it from the root, and the closed job then refuses new
            // task managers with a distinct exception type.
            job.close();
            assertFalse(root.hasJob("job"));
            expectThrows(BufferAllocatorAlreadyClosedException.class, () -> job.createTaskManager(STATE, "other"));
        }
    }
}
