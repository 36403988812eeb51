/*
 * Bundle of node services handed to Job.setup. Every field is public and final and is assigned
 * once by the constructor as given. Job.setup copies the thread pool, cluster service, staging and
 * upload services and uses the buffer allocator service. TupleCollectionJob also reads the
 * settings for its logger and the cluster service for the node name.
 */
package io.siren.federate.core.task;

import io.siren.federate.core.data.buffer.BufferAllocatorService;
import io.siren.federate.core.search.SearchService;
import io.siren.federate.core.staging.DataStagingService;
import io.siren.federate.core.events.DataUploadService;

import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;

public class TaskContext {

	public final Settings settings;
	public final ThreadPool threadPool;
	public final ClusterService clusterService;
	public final DataStagingService dataStagingService;
	public final DataUploadService dataUploadService;
	public final IndexNameExpressionResolver indexNameExpressionResolver;
	public final SearchService searchService;
	/**
	 * Job.setup requires this service to supply a root buffer manager; if it supplies none, setup
	 * throws a TaskException.
	 */
	public final BufferAllocatorService bufferAllocatorService;

	public TaskContext(
			Settings settings,
			ThreadPool threadPool,
			ClusterService clusterService,
			DataStagingService dataStagingService,
			DataUploadService dataUploadService,
			IndexNameExpressionResolver indexNameExpressionResolver,
			SearchService searchService,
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
