/*
 * Runs a cluster-wide benchmark as an Elasticsearch nodes action. On the coordinating node,
 * doExecute picks a Benchmark by test type and runs its initialize step. It then fans a
 * BenchmarkActionRequest out to the resolved nodes and cleans up once the nodes have answered or
 * initialization has failed. On each node, nodeOperation builds the same kind of Benchmark, asks
 * it for a task, opens the task with the node's services, runs it and returns its report, closing
 * the task in every case. newResponse merges the node replies and failures and echoes the
 * request's test settings.
 */
package io.siren.federate.core.action.admin.cluster.benchmark;

import io.siren.federate.core.action.task.FederateCancellableNodeTask;
import io.siren.federate.core.action.task.TaskNodeFailedException;
import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.network.DataUploadService;
import io.siren.federate.core.staging.DataStagingService;
import io.siren.federate.core.task.CancellableTask2;
import io.siren.federate.core.task.Task2;
import io.siren.federate.core.task.TaskServices;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.nodes.TransportNodesAction;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.search.SearchService;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class TransportBenchmarkNodesAction extends TransportNodesAction<BenchmarkNodesRequest, BenchmarkNodesResponse, BenchmarkActionRequest, NodeBenchmarkResponse> {

    private static final Logger logger = LogManager.getLogger(TransportBenchmarkNodesAction.class);

    private final Client client;
    private final ThreadPool threadPool;
    private final BufferAllocatorService bufferAllocatorService;
    private final DataUploadService dataUploadService;
    private final DataStagingService dataStagingService;
    private final SearchService searchService;

    @Inject
    public TransportBenchmarkNodesAction(
            Client client,
            ThreadPool threadPool,
            ClusterService clusterService,
            BufferAllocatorService bufferAllocatorService,
            DataUploadService dataUploadService,
            DataStagingService dataStagingService,
            SearchService searchService,
            TransportService transportService,
            ActionFilters actionFilters
    ) {
        // Registers under this action name and decodes per-node requests with
        // BenchmarkActionRequest's stream constructor. Node work, which blocks for the whole task
        // run, goes to the generic pool.
        super(
                "cluster:monitor/federate/nodes/benchmark",
                clusterService,
                transportService,
                actionFilters,
                BenchmarkActionRequest::new,
                threadPool.executor(ThreadPool.Names.GENERIC)
        );
        this.client = client;
        this.threadPool = threadPool;
        this.bufferAllocatorService = bufferAllocatorService;
        this.dataUploadService = dataUploadService;
        this.dataStagingService = dataStagingService;
        this.searchService = searchService;
    }

    @Override
    protected void doExecute(Task task, BenchmarkNodesRequest request, ActionListener<BenchmarkNodesResponse> listener) {
        BenchmarkFactory factory = new BenchmarkFactory(clusterService, client);
        Benchmark test = factory.create(request.getTestType());
        // Fills in the concrete nodes from the cluster state when the caller has not set them, so
        // the node set is fixed before the base action fans out.
        if (request.concreteNodes() == null) {
            resolveRequest(request, clusterService.state());
        }
        // Set up the benchmark, run it on the nodes, then always clean up
        test.initialize(request)
                .exceptionally(throwable -> {
                    // Reports an initialize failure to the listener here, wrapping it when it is
                    // not an Exception. The failure is then rethrown so the fan-out stage is
                    // skipped, and the listener hears of it only once.
                    listener.onFailure(throwable instanceof Exception
                            ? (Exception) throwable
                            : new ElasticsearchException(throwable));
                    throw new CompletionException(throwable);
                })
                .thenCompose(unused -> {
                    CompletableFuture<Void> executeFuture = new CompletableFuture<>();
                    // The base doExecute sends the node requests. runAfter completes executeFuture
                    // only after the listener has received the merged response or failure, so
                    // cleanup does not start while nodes are still answering.
                    super.doExecute(
                            task,
                            request,
                            ActionListener.runAfter(
                                    listener,
                                    () -> executeFuture.complete(null)
                            )
                    );
                    return executeFuture;
                })
                .whenComplete((o, o2) -> {
                    // Runs after either path above has settled, including a failed initialize; the
                    // outcome is ignored because the listener has already been told.
                    test.cleanup(request);
                });
    }

    @Override
    protected BenchmarkNodesResponse newResponse(
            BenchmarkNodesRequest request,
            List<NodeBenchmarkResponse> benchmarkNodeResponses,
            List<FailedNodeException> failures
    ) {
        BenchmarkNodesResponse response = new BenchmarkNodesResponse(
                clusterService.getClusterName(),
                benchmarkNodeResponses,
                failures
        );

        // Copies the test type, packet size, thread count and packet count from the request, so
        // the merged result records the settings it ran with.
        response.setTestType(request.getTestType());
        response.setPacketSize(request.getPacketSize());
        response.setThreadCount(request.getThreadCount());
        response.setPacketCount(request.getPacketCount());

        return response;
    }

    @Override
    protected BenchmarkActionRequest newNodeRequest(BenchmarkNodesRequest request) {
        // Each node gets a request built from the whole nodes request; it carries the test type
        // that nodeOperation reads.
        return new BenchmarkActionRequest(request);
    }

    @Override
    protected NodeBenchmarkResponse newNodeResponse(StreamInput in, DiscoveryNode discoveryNode) throws IOException {
        return new NodeBenchmarkResponse<>(in);
    }

    @Override
    protected NodeBenchmarkResponse nodeOperation(BenchmarkActionRequest request, Task esTask) {
        NodeBenchmarkResponse rsp = new NodeBenchmarkResponse<>(clusterService.localNode());
        BenchmarkFactory factory = new BenchmarkFactory(clusterService, client);
        // Rebuilds the factory on each node from the test type, so the coordinator and the nodes
        // agree on the Benchmark kind only through that field.
        Benchmark test = factory.create(request.getTestType());
        Task2 task = test.createTask(request);
        // Cancelling the Elasticsearch task reaches the benchmark task only when both sides are
        // cancellable types; otherwise no observer is registered.
        if (esTask instanceof FederateCancellableNodeTask && task instanceof CancellableTask2) {
            FederateCancellableNodeTask federateCancellableNodeTask = (FederateCancellableNodeTask) esTask;
            federateCancellableNodeTask.addObserver((CancellableTask2) task);
        }
        try {
            // TaskServices is keyed by the Elasticsearch task id and gives the task this node's
            // thread pool, cluster, staging, upload, search and buffer services.
            task.open(
                    new TaskServices(
                            esTask.getId(),
                            threadPool,
                            clusterService,
                            dataStagingService,
                            dataUploadService,
                            searchService,
                            bufferAllocatorService
                    )
            );
            task.execute();
            // After execute returns, only TERMINATED counts as success. FAILED is logged and
            // rethrown with its cause, and any other state throws a not-completed error without a
            // report.
            if (task.getState() != Task2.TaskState.TERMINATED) {
                if (task.getState() != Task2.TaskState.FAILED) {
                    throw new TaskNodeFailedException(clusterService.localNode(), "Task is not yet completed");
                } else {
                    logger.warn("Task has failed", task.getFailure());
                    throw new TaskNodeFailedException(clusterService.localNode(), "Task has failed", task.getFailure());
                }
            }
            rsp.setReport(task.getReport());
            return rsp;
        } finally {
            // Closed whether open, execute or the state check fails.
            task.close();
        }
    }

}
