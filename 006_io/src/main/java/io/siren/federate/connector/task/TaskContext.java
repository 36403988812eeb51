package io.siren.federate.connector.task;

import io.siren.federate.connector.service.VirtualIndexService;
import io.siren.federate.core.upload.DataUploadService;
import io.siren.federate.core.io.buffer.BufferAllocatorService;

import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;

/**
 * Connector-side context that adds the virtual index service and the transport task. Two base
 * services are passed as null, so they are absent for these tasks.
 */
public class TaskContext extends io.siren.federate.core.task.TaskContext {
    public final VirtualIndexService virtualIndexService;
    public final Task task;
    public TaskContext(ThreadPool threadPool,
                       ClusterService clusterService,
                       DataUploadService dataUploadService,
                       BufferAllocatorService allocatorService,
                       VirtualIndexService virtualIndexService,
                       Task task) {
        super(threadPool, clusterService, null, dataUploadService, null, allocatorService);
        this.virtualIndexService = virtualIndexService;
        this.task = task;
    }
}
