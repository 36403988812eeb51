/*
 * Prepares a job on nodes by having each one register a job buffer manager with its root buffer
 * manager. Only the job id travels in the per-node InitJobRequest. nodeOperation creates the
 * manager from the current cluster state and answers with the node and job id. newResponse returns
 * the same job id alongside the node replies and failures under the cluster name.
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
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class TransportInitJobAction extends FederateNodesAction<InitJobsNodesRequest, InitJobsNodesResponse,
        InitJobRequest, InitJobNodeResponse> {

    private static final Logger log = LogManager.getLogger(TransportInitJobAction.class);

    private final BufferAllocatorService bufferAllocator;

    @Inject
    public TransportInitJobAction(ThreadPool threadPool, ClusterService clusterService,
                                  TransportService transportService, ActionFilters actionFilters,
                                  BufferAllocatorService bufferAllocatorService) {
        // Uses the federate.planner executor, the same one the clean action uses for releasing
        // jobs.
        super("cluster:internal/federate/job/init", clusterService, transportService, actionFilters,
                InitJobRequest::new, threadPool.executor("federate.planner"));

        this.bufferAllocator = bufferAllocatorService;
    }

    @Override
    protected InitJobsNodesResponse newResponse(InitJobsNodesRequest request, List<InitJobNodeResponse> initJobNodeResponses,
                                          List<FailedNodeException> failures) {
        // The job id comes from the caller's request, not from node replies, so it is present even
        // if every node failed.
        return new InitJobsNodesResponse(request.getJobId(), clusterService.getClusterName(), initJobNodeResponses, failures);
    }

    @Override
    protected InitJobRequest newNodeRequest(InitJobsNodesRequest request) {
        return new InitJobRequest(request.getJobId());
    }

    @Override
    protected InitJobNodeResponse newNodeResponse(StreamInput in, DiscoveryNode node) throws IOException {
        return new InitJobNodeResponse(in);
    }

    @Override
    protected InitJobNodeResponse nodeOperation(InitJobRequest request, Task task) {
        // Fails at once with a TaskNodeFailedException naming this node if no root buffer manager
        // is available, so nothing is created.
        RootBufferManager rootBufferManager = bufferAllocator.getRootManager()
                .orElseThrow(() -> new TaskNodeFailedException(clusterService.localNode(),
                        "RootBufferManager cannot be null."));
        // Reads the cluster state at call time and passes it with the job id when registering the
        // job's manager.
        rootBufferManager.createJobManager(clusterService.state(), request.getJobId());
        log.debug("Initialized job {}.", request.getJobId());

        return new InitJobNodeResponse(clusterService.localNode(), request.getJobId());
    }
}
