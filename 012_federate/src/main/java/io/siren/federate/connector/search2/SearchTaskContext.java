/*
 * Task context for search jobs that adds the VirtualIndexService used to run searches and the Task
 * the job registers with. It passes null to the base TaskContext for the fourth and seventh
 * constructor arguments, so those base parts stay unset for search jobs.
 */
package io.siren.federate.connector.search2;

import io.siren.federate.connector.index2.VirtualIndexService;
import io.siren.federate.core.data.buffer.BufferAllocatorService;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.upload.DataUploadService;

import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;

public class SearchTaskContext extends TaskContext {

    public final VirtualIndexService virtualIndexService;
    /**
     * SearchJob.init casts this to JobTask, so callers must pass a JobTask.
     */
    public final Task task;

    public SearchTaskContext(
            Settings settings,
            ThreadPool threadPool,
            ClusterService clusterService,
            DataUploadService dataUploadService,
            IndexNameExpressionResolver indexNameExpressionResolver,
            BufferAllocatorService bufferAllocatorService,
            VirtualIndexService virtualIndexService,
            Task task) {
        super(settings,
                threadPool,
                clusterService,
                null,
                dataUploadService,
                indexNameExpressionResolver,
                null,
                bufferAllocatorService);
        this.virtualIndexService = virtualIndexService;
        this.task = task;
    }
}
