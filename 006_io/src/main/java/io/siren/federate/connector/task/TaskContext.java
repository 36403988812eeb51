/*
 * Holds what a `SearchTask` needs during `init`: the virtual index service and the Elasticsearch
 * task, beside the thread pool, cluster service, upload service and allocator service passed to
 * `TaskServices`.
 */
package io.siren.federate.connector.task;

import io.siren.federate.connector.virtualindex.VirtualIndexService;
import io.siren.federate.core.network.DataUploadService;
import io.siren.federate.core.io.memory.BufferAllocatorService;

import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;

public class TaskContext extends io.siren.federate.core.task.TaskServices {
    public final VirtualIndexService virtualIndexService;
    public final Task task;
    public TaskContext(ThreadPool threadPool,
                       ClusterService clusterService,
                       DataUploadService dataUploadService,
                       BufferAllocatorService allocatorService,
                       VirtualIndexService virtualIndexService,
                       Task task) {
        // The Elasticsearch task's id becomes the id given to `TaskServices`, so a null task fails
        // here with `NullPointerException`.
        super(task.getId(), threadPool, clusterService, dataUploadService, allocatorService);
        this.virtualIndexService = virtualIndexService;
        this.task = task;
    }
}
