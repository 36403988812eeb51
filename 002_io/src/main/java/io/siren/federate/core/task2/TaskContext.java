/*
 * Bundles the node services a task may use into one object whose references are fixed when it is
 * built.
 */
package io.siren.federate.core.task2;

import io.siren.federate.core.memory.BufferAllocatorService;
import io.siren.federate.core.staging.DataStagingService;
import io.siren.federate.core.upload.DataUploadService;

import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.search.c;
import org.elasticsearch.threadpool.ThreadPool;

/**
 *
 * Services available to a task.
 *
 */
public class TaskContext {

    public final Settings settings;
    public final ThreadPool threadPool;
    public final ClusterService clusterService;
    /**
     * Of the same type that ScanTask goes through to reach the DataStore holding the staged
     * entries it scans.
     */
    public final DataStagingService dataStagingService;
    public final DataUploadService dataUploadService;
    public final IndexNameExpressionResolver indexNameExpressionResolver;
    public final c searchService;
    public final BufferAllocatorService bufferAllocatorService;


    /**
     * Each argument is stored as given, with no null check, so passing null leaves that field
     * null; the final fields cannot be reassigned afterwards.
     */
    public TaskContext(Settings settings, ThreadPool threadPool,
                       ClusterService clusterService,
                       DataStagingService dataStagingService,
                       DataUploadService dataUploadService,
                       IndexNameExpressionResolver indexNameExpressionResolver,
                       c searchService,
                       BufferAllocatorService bufferAllocatorService) {
        this.settings = settings;
        this.threadPool = threadPool;
        this.clusterService = clusterService;
        this.dataStagingService = dataStagingService;
        this.dataUploadService = dataUploadService;
        this.indexNameExpressionResolver = indexNameExpressionResolver;
        this.searchService = searchService;
        this.bufferAllocatorService = bufferAllocatorService;

    }

}
