/*
 * Holds the shared task services plus the virtual index service and the node task that SearchTask
 * needs. SearchTask runs its search through the service, and casts the task to FederateNodeTask to
 * register for cancellation.
 */
package io.siren.federate.connector.search4;

import io.siren.federate.connector.virtualindex.VirtualIndexService;
import io.siren.federate.core.messaging.DataUploadService;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.io.memory.BufferAllocatorService;

import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;

public class SearchTaskContext extends TaskContext {

    public final VirtualIndexService virtualIndexService;
    public final Task task;

    public SearchTaskContext(
            long esTaskId,
            ThreadPool threadPool,
            ClusterService clusterService,
            DataUploadService dataUploadService,
            BufferAllocatorService bufferAllocatorService,
            VirtualIndexService virtualIndexService,
            Task task) {
        // The base context keeps the task id, thread pool, cluster service, upload service and
        // allocator service. SearchTask uses the cluster service for the node name and settings.
        super(esTaskId, threadPool, clusterService, dataUploadService, bufferAllocatorService);
        this.virtualIndexService = virtualIndexService;
        this.task = task;
    }
}
