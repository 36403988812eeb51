/*
 * Runs on nodes to release what a set of jobs holds: their entries in the staging data store and
 * their buffer managers under the root buffer manager. newNodeRequest copies only the job ids into
 * each per-node CleanJobRequest. nodeOperation does the release locally and replies with the node,
 * and newResponse joins node replies and failures under the cluster name. Store entries are
 * deleted before any buffer manager is closed, and root allocated memory is logged at debug level
 * before and after.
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
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class TransportCleanJobAction extends FederateNodesAction<CleanJobsNodesRequest, CleanJobResponse, CleanJobRequest, CleanJobNodeResponse> {

    private static final Logger logger = LogManager.getLogger(TransportCleanJobAction.class);

    private final DataStagingService dataStagingService;
    private final BufferAllocatorService bufferAllocator;

    @Inject
    public TransportCleanJobAction(ThreadPool threadPool, ClusterService clusterService,
                                   TransportService transportService, ActionFilters actionFilters,
                                   DataStagingService dataStagingService,
                                   BufferAllocatorService bufferAllocatorService) {
        // Node work runs on the executor named federate.planner, the same one the init action
        // uses.
        super("cluster:internal/federate/job/clean", clusterService, transportService, actionFilters,
            CleanJobRequest::new, threadPool.executor("federate.planner"));

        this.dataStagingService = dataStagingService;
        this.bufferAllocator = bufferAllocatorService;
    }

    @Override
    protected CleanJobResponse newResponse(CleanJobsNodesRequest request, List<CleanJobNodeResponse> cleanJobNodeResponses,
            List<FailedNodeException> failures) {
        return new CleanJobResponse(clusterService.getClusterName(), cleanJobNodeResponses, failures);
    }

    @Override
    protected CleanJobRequest newNodeRequest(CleanJobsNodesRequest request) {
        return new CleanJobRequest(request.getJobIds());
    }

    @Override
    protected CleanJobNodeResponse newNodeResponse(StreamInput in, DiscoveryNode node) throws IOException {
        return new CleanJobNodeResponse(in);
    }

    @Override
    protected CleanJobNodeResponse nodeOperation(CleanJobRequest request, Task task) {
        // Fails the node operation at once if no root buffer manager exists, before anything is
        // deleted or closed.
        RootBufferManager rootBufferManager = bufferAllocator.getRootManager()
            .orElseThrow(() -> new TaskNodeFailedException(clusterService.localNode(),
                    "RootBufferManager cannot be null."));

        // The MessageSupplier cast selects the lazy overload, so the message and the
        // allocated-memory read happen only when debug logging is on.
        logger.debug((MessageSupplier) () -> logger.getMessageFactory().newMessage("Cleaning jobs {}. Current root allocated memory: {}.",
                Arrays.toString(request.getJobIds()), rootBufferManager.getAllocatedMemory()));

        DataStore dataStore = dataStagingService.getDataStore();
        // Store entries of every listed job are deleted first; an exception here ends the
        // operation before any buffer manager is closed.
        for (String jobId : request.getJobIds()) {
            dataStore.deleteJobEntries(jobId);
        }

        // Close every job's buffer manager; the first failure is rethrown with later ones suppressed.
        Throwable throwable = null;
        for (String jobId : request.getJobIds()) {
            // Jobs with no manager on this node are skipped, so a job id unknown here is not an
            // error.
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
        if (throwable != null) {
            // Guava's propagate rethrows runtime exceptions and errors unchanged and wraps checked
            // ones in a RuntimeException. The closing debug line and the node response are then
            // skipped.
            throw Throwables.propagate(throwable);
        }

        logger.debug((MessageSupplier) () -> logger.getMessageFactory().newMessage("Cleaned jobs {}. Current root allocated memory: {}.",
            Arrays.toString(request.getJobIds()), rootBufferManager.getAllocatedMemory()));

        return new CleanJobNodeResponse(clusterService.localNode());
    }
}
