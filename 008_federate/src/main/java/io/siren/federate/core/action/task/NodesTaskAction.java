/*
 * Base for actions that fan a request out to a set of nodes and fold the per-node answers into one
 * response. The constructor hands the superclass the action name, the cluster and transport
 * services, the filters, the node-request reader and the "federate.planner" executor from the
 * given thread pool. It then keeps the data upload, staging, search, buffer allocator and thread
 * pool services for subclasses. All aggregation goes through aggregateResponses, which each
 * subclass must supply.
 */
package io.siren.federate.core.action.task;

import java.util.List;

import io.siren.federate.core.action.FederateNodesAction;
import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.network.DataUploadService;
import io.siren.federate.core.staging.DataStagingService;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.search.SearchService;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public abstract class NodesTaskAction<
Request extends FederateNodesRequest<Request>,
Response extends FederateNodesResponse<?>,
NodeRequest extends FederateNodesRequest.NodeRequest,
NodeResponse extends FederateNodesResponse.NodeResponse> extends FederateNodesAction<Request, Response, NodeRequest, NodeResponse> {

	protected final DataUploadService dataUploadService;
	protected final DataStagingService dataStagingService;
	protected final SearchService searchService;
	protected final BufferAllocatorService bufferAllocator;
	protected final ThreadPool threadPool;

	public NodesTaskAction(String actionName, ThreadPool threadPool, ClusterService clusterService, TransportService transportService, 
			DataUploadService dataUploadService, DataStagingService dataStagingService,
			ActionFilters actionFilters, SearchService searchService,
			BufferAllocatorService bufferAllocatorService,
			Writeable.Reader<Request> request, Writeable.Reader<NodeRequest> nodeRequest) {
		super(actionName, clusterService, transportService, actionFilters, nodeRequest, threadPool.executor("federate.planner"));
		
		this.dataUploadService = dataUploadService;
		this.dataStagingService = dataStagingService;
		this.searchService = searchService;
		this.bufferAllocator = bufferAllocatorService;
		this.threadPool = threadPool;
	}
	
	/**
	 * Builds the final response from the successful node responses and the node failures; both
	 * lists arrive exactly as newResponse receives them.
	 */
	protected abstract Response aggregateResponses(Request request, List<NodeResponse> nodeResponses,
			List<FailedNodeException> failures);

	/**
	 * Overrides the superclass hook and forwards its arguments unchanged, so aggregateResponses is
	 * the one place where a subclass combines results.
	 */
	@Override
	protected Response newResponse(Request request, List<NodeResponse> nodeResponses,
			List<FailedNodeException> failures) {
		return aggregateResponses(request, nodeResponses, failures);
	}

}
