/*
 * Bundles the node-level services a task needs into one holder passed to tasks: thread pool,
 * cluster service, data staging, upload, search and buffer allocation, together with the
 * Elasticsearch task id. All fields are public and final, so a constructor sets them once and
 * callers read them directly.
 */
package io.siren.federate.core.task;

import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.staging.DataStagingService;
import io.siren.federate.core.messaging.DataUploadService;

import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.search.SearchService;
import org.elasticsearch.search.SearchServiceInternals;
import org.elasticsearch.threadpool.ThreadPool;

public class TaskContext {
	
	public final ThreadPool threadPool;
	public final ClusterService clusterService;
	public final DataStagingService dataStagingService;
	public final DataUploadService dataUploadService;
	public final SearchServiceInternals searchContext;
	public final BufferAllocatorService bufferAllocatorService;
	public final long esTaskId;
	
	/**
	 * Builds a new SearchServiceInternals around the search service for each context.
	 */
	public TaskContext(long esTaskId, ThreadPool threadPool, ClusterService clusterService, DataStagingService dataStagingService, DataUploadService dataUploadService, SearchService searchService, BufferAllocatorService bufferAllocatorService) {
		this.esTaskId=esTaskId;
		this.threadPool=threadPool;
		this.clusterService=clusterService;
		this.dataStagingService=dataStagingService;
		this.dataUploadService=dataUploadService;
		this.searchContext=new SearchServiceInternals(searchService);
		this.bufferAllocatorService=bufferAllocatorService;
	}
	
	/**
	 * Lighter form with no staging or search service: dataStagingService and searchContext stay
	 * null, so code given a context built this way must not use them.
	 */
	public TaskContext(long esTaskId, ThreadPool threadPool, ClusterService clusterService, DataUploadService dataUploadService, BufferAllocatorService bufferAllocatorService) {
		this.esTaskId=esTaskId;
		this.threadPool=threadPool;
		this.clusterService=clusterService;
		this.dataStagingService=null;
		this.dataUploadService=dataUploadService;
		this.searchContext=null;
		this.bufferAllocatorService=bufferAllocatorService;
	}	

}
