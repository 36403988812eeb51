/*
 * Task context for SearchJob. It forwards settings, thread pool, cluster service, upload service,
 * index name resolver and buffer allocator to TaskContext, passing null as the fourth and seventh
 * arguments. It keeps the VirtualIndexService that SearchJob.setup uses as its search client.
 */
package io.siren.federate.connector.search;

import io.siren.federate.connector.virtualindex2.VirtualIndexService;
import io.siren.federate.core.schema.buffer.BufferAllocatorService;
import io.siren.federate.core.events.DataUploadService;
import io.siren.federate.core.task.TaskContext;

import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;

public class SearchJobContext extends TaskContext {

    /**
     * Public and final, set once in the constructor and read directly by SearchJob.
     */
    public final VirtualIndexService virtualIndexService;

    public SearchJobContext(
            Settings settings,
            ThreadPool threadPool,
            ClusterService clusterService,
            DataUploadService dataUploadService,
            IndexNameExpressionResolver indexNameExpressionResolver,
            BufferAllocatorService bufferAllocatorService,
            VirtualIndexService virtualIndexService) {
        super(settings, threadPool, clusterService, null, dataUploadService, indexNameExpressionResolver, null,
                bufferAllocatorService);
        this.virtualIndexService = virtualIndexService;
    }
}
