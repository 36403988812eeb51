/*
 * Sends a clean request out to the selected nodes. On each node it deletes the staged data entries
 * of the listed jobs, then closes the memory manager of each listed job the node holds. The nodes
 * request becomes one per-node request with the same job ids, which runs on the "federate.planner"
 * executor. Each node answers with itself, and the answers and node failures are merged into one
 * response that carries the cluster name. The overridden hooks forward to protected helpers that
 * have the same shape.
 */
package io.siren.federate.core.action.job;

import com.google.common.base.Throwables;

import io.siren.federate.core.action.FederateNodesAction;
import io.siren.federate.core.action.task.TaskNodeFailedException;
import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.io.memory.RootBufferManager;
import io.siren.federate.core.staging.DataStagingService;
import io.siren.federate.core.staging.DataStore;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.MessageSupplier;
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

public class CleanJobTransportAction extends FederateNodesAction<CleanJobsNodesRequest, CleanJobResponse, CleanJobRequest, CleanJobNodeResponse> {

    private static final Logger LOGGER = LogManager.getLogger(CleanJobTransportAction.class);
    private final DataStagingService dataStagingService;
    private final BufferAllocatorService bufferAllocatorService;


    @Inject
    public CleanJobTransportAction(ThreadPool threadPool, ClusterService clusterService,
                                   TransportService transportService, ActionFilters actionFilters,
                                   DataStagingService dataStagingService, BufferAllocatorService bufferAllocatorService) {
        super(CleanJobAction.NAME, clusterService, transportService, actionFilters, CleanJobRequest::new,
                threadPool.executor("federate.planner"));
        this.dataStagingService = dataStagingService;
        this.bufferAllocatorService = bufferAllocatorService;
    }

    /**
     * Merges the per-node results and the failures under the local cluster name.
     */
    protected CleanJobResponse buildResponse(CleanJobsNodesRequest request, List<CleanJobNodeResponse> cleanJobNodeResponses, List<FailedNodeException> failures) {
        return new CleanJobResponse(clusterService.getClusterName(), cleanJobNodeResponses, failures);
    }

    /**
     * Only the job ids reach each node; the node selection and the timeout stay in the nodes
     * request.
     */
    protected CleanJobRequest toNodeRequest(CleanJobsNodesRequest request) {
        return new CleanJobRequest(request.getJobIds());
    }

    protected CleanJobNodeResponse readNodeResponse(StreamInput in, DiscoveryNode node) throws IOException {
        return new CleanJobNodeResponse(in);
    }

    /**
     * Throws TaskNodeFailedException before changing any state when this node has no root buffer
     * manager.
     */
    protected CleanJobNodeResponse cleanJobsOnNode(CleanJobRequest request, Task esTask) {
        final RootBufferManager rootBufferManager = bufferAllocatorService.getRootManager().orElseThrow(
                () -> new TaskNodeFailedException(clusterService.localNode(), "RootBufferManager cannot be null."));
        // The message goes through a supplier, so the allocated memory is read only when debug
        // logging is on. The same happens after cleaning, which lets the two lines be compared.
        LOGGER.debug((MessageSupplier) () -> LOGGER.getMessageFactory().newMessage("Cleaning jobs {}. Current root allocated memory: {}.",
                Arrays.toString(request.getJobIds()), rootBufferManager.getAllocatedMemory()));

        // Staged entries of all listed jobs are deleted before any job manager is closed, so a
        // failing close does not stop the deletes.
        final DataStore dataStore = dataStagingService.getDataStore();
        for (String jobId: request.getJobIds()) {
            dataStore.deleteJobEntries(jobId);
        }
        // Close failures are collected instead of stopping at the first one, so every job manager
        // gets a close attempt. Jobs with no manager on this node are skipped. For jobs a, b and c
        // where a and c fail, a's error is the one thrown and c's is attached to it as suppressed.
        Throwable throwable = null;
        for (String jobId: request.getJobIds()) {
            if (rootBufferManager.hasJob(jobId)) {
                try {
                    rootBufferManager.getJobManager(jobId).close();
                } catch (Throwable t) {
                    if (throwable == null) {
                        throwable = t;
                    } else {
                        throwable.addSuppressed(t);
                    }
                }
            }
        }

        // Throwables.propagate rethrows a runtime exception or error as it is and wraps a checked
        // one in a RuntimeException. The second debug line and the node response are then skipped.
        if (throwable != null) {
            throw Throwables.propagate(throwable);
        }
        LOGGER.debug((MessageSupplier) () -> LOGGER.getMessageFactory().newMessage("Cleaned jobs {}. Current root allocated memory: {}.",
                Arrays.toString(request.getJobIds()), rootBufferManager.getAllocatedMemory()));
        return new CleanJobNodeResponse(clusterService.localNode());
    }

    @Override
    protected CleanJobNodeResponse nodeOperation(CleanJobRequest request, Task task) {
        return cleanJobsOnNode(request, task);
    }

    @Override
    protected CleanJobNodeResponse newNodeResponse(StreamInput in, DiscoveryNode node) throws IOException {
        return readNodeResponse(in, node);
    }

    @Override
    protected CleanJobRequest newNodeRequest(CleanJobsNodesRequest request) {
        return toNodeRequest(request);
    }

    @Override
    protected CleanJobResponse newResponse(CleanJobsNodesRequest request, List<CleanJobNodeResponse> responses, List<FailedNodeException> failures) {
        return buildResponse(request, responses, failures);
    }
}
