/*
 * Task context for SearchJob: it adds the virtual index service and the Elasticsearch task that
 * the job needs to the base TaskContext. The job reads both fields in init and passes the task
 * into the search call.
 */
package io.siren.federate.connector.search2;

import io.siren.federate.connector.virtualindex.VirtualIndexService;
import io.siren.federate.core.data.DataUploadService;
import io.siren.federate.core.io.buffer.BufferAllocatorService;
import io.siren.federate.core.task2.TaskContext;

import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportRequest;

public class SearchTaskContext extends TaskContext {
    public final VirtualIndexService virtualIndexService;
    /**
     * SearchJob casts this to CancellableNodeTask in init, so a task of another type fails there.
     */
    public final Task task;

    public SearchTaskContext(TransportRequest request, Settings settings, ThreadPool threadPool, ClusterService clusterService, DataUploadService dataUploadService, IndexNameExpressionResolver indexNameExpressionResolver, BufferAllocatorService bufferAllocatorService, VirtualIndexService virtualIndexService, Task task) {
        // Two base constructor arguments are passed as null, so those parts of TaskContext are
        // absent for search jobs.
        super(request, settings, threadPool, clusterService, null, dataUploadService, indexNameExpressionResolver, null, bufferAllocatorService);
        this.virtualIndexService = virtualIndexService;
        this.task = task;
    }
}
