/*
 * Sends a job init out to the selected nodes. Each node creates a job manager for the job id under
 * its root buffer manager. The nodes request becomes a per-node request holding only the job id,
 * which runs on the "federate.planner" executor. Each node answers with itself and the job id. The
 * answers and node failures are merged into a response that also carries the job id and the
 * cluster name. The overridden hooks forward to protected helpers of the same shape.
 */
package io.siren.federate.core.action.job;

import io.siren.federate.core.action.FederateNodesAction;
import io.siren.federate.core.action.task.TaskNodeFailedException;
import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.io.memory.RootBufferManager;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.nodes.BaseNodesRequest;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportRequest;
import org.elasticsearch.transport.TransportService;

public class InitJobTransportAction extends FederateNodesAction<InitJobsNodesRequest, InitJobsNodesResponse, InitJobRequest, InitJobNodeResponse> {

    private static final Logger LOGGER = LogManager.getLogger(InitJobTransportAction.class);
    private final BufferAllocatorService bufferAllocatorService;

    @Inject
    public InitJobTransportAction(ThreadPool threadPool, ClusterService clusterService,
                                  TransportService transportService, ActionFilters actionFilters,
                                  BufferAllocatorService bufferAllocatorService) {
        super(InitJobAction.NAME, clusterService, transportService, actionFilters, InitJobRequest::new,
                threadPool.executor("federate.planner"));
        this.bufferAllocatorService = bufferAllocatorService;
    }

    protected InitJobsNodesResponse buildResponse(InitJobsNodesRequest request,
                                                  List<InitJobNodeResponse> initJobNodeResponses,
                                                  List<FailedNodeException> failures) {
        // The job id comes from the nodes request, so the response has it even when every node
        // failed.
        return new InitJobsNodesResponse(request.getJobId(), clusterService.getClusterName(), initJobNodeResponses, failures);
    }

    /**
     * Only the job id is sent to each node.
     */
    protected InitJobRequest toNodeRequest(InitJobsNodesRequest request) {
        return new InitJobRequest(request.getJobId());
    }

    protected InitJobNodeResponse readNodeResponse(StreamInput in, DiscoveryNode node) throws IOException {
        return new InitJobNodeResponse(in);
    }

    /**
     * Throws TaskNodeFailedException when this node has no root buffer manager, so no job manager
     * is created.
     */
    protected InitJobNodeResponse initJobOnNode(InitJobRequest request, Task esTask) {
        final RootBufferManager rootBufferManager = bufferAllocatorService.getRootManager().orElseThrow(
                () -> new TaskNodeFailedException(clusterService.localNode(), "RootBufferManager cannot be null."));
        // The job manager is created with the cluster state this node sees at the time of the
        // call.
        rootBufferManager.createJobManager(clusterService.state(), request.getJobId());
        LOGGER.debug("Initialized job {}.", request.getJobId());
        return new InitJobNodeResponse(clusterService.localNode(), request.getJobId());
    }

    @Override
    protected InitJobNodeResponse nodeOperation(InitJobRequest request, Task task) {
        return initJobOnNode(request, task);
    }

    @Override
    protected InitJobNodeResponse newNodeResponse(StreamInput in, DiscoveryNode node) throws IOException {
        return readNodeResponse(in, node);
    }

    @Override
    protected InitJobRequest newNodeRequest(InitJobsNodesRequest request) {
        return toNodeRequest(request);
    }

    @Override
    protected InitJobsNodesResponse newResponse(InitJobsNodesRequest request, List<InitJobNodeResponse> responses, List<FailedNodeException> failures) {
        return buildResponse(request, responses, failures);
    }

}
