/*
 * Bundles the transport request and the node services a task needs into one holder, which is
 * handed to a task's initialize. Every field is public and final, so callers read the fields
 * directly and no field can be reassigned after construction. The search service is the only
 * argument not stored as given: it is wrapped once in SearchServiceInternals, and only that
 * wrapper is exposed.
 */
package io.siren.federate.core.task2;

import io.siren.federate.core.staging.DataStagingService;
import io.siren.federate.core.network.DataUploadService;
import io.siren.federate.core.memory.BufferAllocatorService;

import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.search.SearchService;
import org.elasticsearch.search.SearchServiceInternals;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportRequest;

public class TaskContext {

    public final TransportRequest request;
    public final Settings settings;
    public final ThreadPool threadPool;
    public final ClusterService clusterService;
    public final DataStagingService dataStagingService;
    public final DataUploadService dataUploadService;
    public final IndexNameExpressionResolver indexNameExpressionResolver;
    /**
     * Built in the constructor from the SearchService argument. The raw SearchService itself is
     * not kept on this object.
     */
    public final SearchServiceInternals searchWrapper;
    public final BufferAllocatorService bufferAllocatorService;

    public TaskContext(TransportRequest request, Settings settings, ThreadPool threadPool, ClusterService clusterService, DataStagingService dataStagingService, DataUploadService dataUploadService, IndexNameExpressionResolver indexNameExpressionResolver, SearchService searchService, BufferAllocatorService bufferAllocatorService) {
        this.request = request;
        this.settings = settings;
        this.threadPool = threadPool;
        this.clusterService = clusterService;
        this.dataStagingService = dataStagingService;
        this.dataUploadService = dataUploadService;
        this.indexNameExpressionResolver = indexNameExpressionResolver;
        // One wrapper is built per context, so every task sharing this context uses the same
        // instance.
        this.searchWrapper = new SearchServiceInternals(searchService);
        this.bufferAllocatorService = bufferAllocatorService;
    }
  }
