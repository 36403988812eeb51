/*
 * Base for actions broadcast over index shards, giving subclasses the same data upload, staging,
 * search, buffer allocator and thread pool services as the node-level base. The constructor passes
 * the superclass the index name resolver, the request and shard-request readers, the
 * "federate.planner" executor and ClusterBlockLevel.READ as the block level. Subclasses define the
 * shard handling and how the response is built.
 */
package io.siren.federate.core.action.task;

import io.siren.federate.core.network.DataUploadService;
import io.siren.federate.core.staging.DataStagingService;
import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.common.broadcast.FederateBroadcastAction;

import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.search.SearchService;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public abstract class ShardedTaskAction<
Request extends FederateBroadcastRequest<Request>,
Response extends FederateBroadcastResponse,
ShardRequest extends FederateBroadcastRequest.ShardRequest,
ShardResponse extends FederateBroadcastResponse.ShardResponse> extends FederateBroadcastAction<Request, Response, ShardRequest, ShardResponse> {

	protected final DataUploadService dataUploadService;
	protected final DataStagingService dataStagingService;
	protected final SearchService searchService;
	protected final BufferAllocatorService bufferAllocator;
	protected final ThreadPool threadPool;
	
	public ShardedTaskAction(String actionName, ClusterService clusterService, TransportService transportService, 
			DataUploadService dataUploadService, DataStagingService dataStagingService,
			ActionFilters actionFilters, IndexNameExpressionResolver indexNameExpressionResolver,
			SearchService searchService, BufferAllocatorService bufferAllocatorService,
			Writeable.Reader<Request> request, Writeable.Reader<ShardRequest> shardRequest, ThreadPool threadPool) {
		// The executor comes from the transport service's own thread pool, not from the threadPool
		// argument; that argument is only stored in the field below for subclasses to use.
		super(actionName, clusterService, transportService, actionFilters, indexNameExpressionResolver, request,
				shardRequest, transportService.getThreadPool().executor("federate.planner"), ClusterBlockLevel.READ);
		
		this.dataUploadService = dataUploadService;
		this.dataStagingService = dataStagingService;
		this.searchService = searchService;
		this.bufferAllocator = bufferAllocatorService;		
    	this.threadPool = threadPool;
	}
}
