/*
 * Holds the same services as TaskContext plus the CancellableShardTask that a shard-level task
 * runs under. The constructor forwards its first nine arguments to the base unchanged and keeps
 * only the last one here.
 */
package io.siren.federate.core.task2;

import io.siren.federate.core.staging.DataStagingService;
import io.siren.federate.core.network.DataUploadService;
import io.siren.federate.core.memory.BufferAllocatorService;
import io.siren.federate.core.task.CancellableShardTask;

import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.search.SearchService;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportRequest;

public class ShardTaskContext extends TaskContext {

    /**
     * Stored as given and never checked, so it is null if the caller passes null.
     */
    private final CancellableShardTask federateTask;
    
    public ShardTaskContext(TransportRequest request, Settings settings, ThreadPool threadPool, ClusterService clusterService, DataStagingService dataStagingService, DataUploadService dataUploadService, IndexNameExpressionResolver indexNameExpressionResolver,
                            SearchService searchService, BufferAllocatorService bufferAllocatorService, CancellableShardTask federateCancellableShardTask) {
        super(request, settings, threadPool, clusterService, dataStagingService, dataUploadService, indexNameExpressionResolver, searchService, bufferAllocatorService);
        
        this.federateTask = federateCancellableShardTask;
    }

    
    /**
     * The only addition over TaskContext. Code that needs the shard task has to take a
     * ShardTaskContext rather than the base type.
     */
    public CancellableShardTask getFederateTask() {
        return federateTask;
    }    
}
