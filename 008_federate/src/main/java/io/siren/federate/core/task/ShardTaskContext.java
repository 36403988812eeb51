/*
 * Bundles the services a shard-level task needs with the Elasticsearch shard task it runs under.
 * It uses the full TaskServices constructor, so the search and staging services are set here,
 * unlike the shorter constructor that leaves them null.
 */
package io.siren.federate.core.task;

import io.siren.federate.core.action.task.FederateCancellableShardTask;
import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.network.DataUploadService;
import io.siren.federate.core.staging.DataStagingService;

import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.search.SearchService;
import org.elasticsearch.threadpool.ThreadPool;

/**
 * The shard task context
 *
 */
public class ShardTaskContext extends TaskServices {

    private final FederateCancellableShardTask task;

    public ShardTaskContext(ThreadPool threadPool, ClusterService clusterService, DataStagingService dataStagingService, DataUploadService dataUploadService, SearchService searchService, BufferAllocatorService bufferAllocatorService, FederateCancellableShardTask federateCancellableShardTask) {
        // The shard task must be non-null, because its id is read to become the services' task id
        // before anything is stored.
        super(federateCancellableShardTask.getId(), threadPool,clusterService, dataStagingService, dataUploadService, searchService, bufferAllocatorService);
        this.task = federateCancellableShardTask;
    }

    public FederateCancellableShardTask getTask() {
        return task;
    }
}
