/*
 * Gathers the node services a task may use, exposed as public final fields, together with the
 * Elasticsearch task id. The full constructor wraps the search service in SearchServiceInternals.
 * The shorter constructor, for tasks that need neither search nor staging, leaves both
 * searchService and dataStagingService null.
 */
package io.siren.federate.core.task;

import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.network.DataUploadService;
import io.siren.federate.core.staging.DataStagingService;
import io.siren.federate.core.staging.DataStore;

import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.search.SearchService;
import org.elasticsearch.search.SearchServiceInternals;
import org.elasticsearch.threadpool.ThreadPool;

/**
 * Provides access to services for tasks
 *
 */
public class TaskServices {

    public final ThreadPool threadPool;
    public final ClusterService clusterService;
    public final DataStagingService dataStagingService;
    public final DataUploadService dataUploadService;
    public final SearchServiceInternals searchService;
    public final BufferAllocatorService bufferAllocatorService;
    public final long esTaskId;

    public TaskServices(long esTaskId, ThreadPool threadPool, ClusterService clusterService, DataStagingService dataStagingService, DataUploadService dataUploadService, SearchService searchService, BufferAllocatorService bufferAllocatorService) {
        this.esTaskId = esTaskId;
        this.threadPool = threadPool;
        this.clusterService = clusterService;
        this.dataStagingService = dataStagingService;
        this.dataUploadService = dataUploadService;
        // A new wrapper is built for each instance, and the SearchService passed in is not kept as
        // a field.
        this.searchService = new SearchServiceInternals(searchService);
        this.bufferAllocatorService = bufferAllocatorService;
    }


    public TaskServices(long esTaskId, ThreadPool threadPool, ClusterService clusterService, DataUploadService dataUploadService, BufferAllocatorService bufferAllocatorService) {
        this.esTaskId=esTaskId;
        this.threadPool = threadPool;
        this.clusterService = clusterService;
        // Left null, so code built through this constructor must not call getDataStore or use the
        // search service.
        this.dataStagingService = null;
        this.dataUploadService = dataUploadService;
        this.searchService = null;
        this.bufferAllocatorService = bufferAllocatorService;
    }

    /**
     * Needs dataStagingService, which only the full constructor sets; on an object built with the
     * shorter constructor this call throws a NullPointerException.
     */
    public DataStore getDataStore() {
        return dataStagingService.getDataStore();
    }
}
