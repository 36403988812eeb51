/*
 * Provides the shared job lifecycle for benchmarks. initialize registers a job, keyed by the
 * request's benchmark id, on the resolved target nodes plus the request's concrete nodes, and
 * cleanup removes that job from a node set built the same way. Because both go through
 * collectTargetNodeIds, cleanup addresses the nodes initialize used, given the same request and
 * cluster state. Subclasses chain their own setup after the future that initialize returns, and
 * release their own state before calling this cleanup.
 */
package io.siren.federate.core.action.admin.cluster.benchmark;

import io.siren.federate.core.action.FederateActionSettings;
import io.siren.federate.core.action.job.CleanJobsRequestBuilder;
import io.siren.federate.core.action.job.InitJobRequestBuilder;
import io.siren.federate.core.action.job.InitJobsNodesResponse;
import io.siren.federate.core.nodes.FederateNodes;
import io.siren.federate.core.planner.task.TaskNodeException;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;

public abstract class BaseBenchmark implements Benchmark {
    protected final ClusterService clusterService;

    protected final Client client;

    public BaseBenchmark(ClusterService clusterService, Client client) {
        this.clusterService = clusterService;
        this.client = client;
    }

    // Appends the ids of the request's concrete nodes to the target ids.
    private String[] collectTargetNodeIds(String[] targetIds, BenchmarkNodesRequest request) {
        DiscoveryNode[] concreteNodes = request.concreteNodes();
        // Arrays.copyOf keeps the target ids at the front and pads with nulls up to the combined
        // length, and the loop fills those slots. Example: targets [a, b] and concrete nodes [c]
        // give [a, b, c]. An id found in both arrays is not deduplicated.
        String[] sourceAndTargetIds = Arrays.copyOf(targetIds, concreteNodes.length + targetIds.length);
        for (int i = 0; i < concreteNodes.length; i++) {
            sourceAndTargetIds[i + targetIds.length] = concreteNodes[i].getId();
        }
        return sourceAndTargetIds;
    }

    @Override
    public CompletableFuture<Void> initialize(BenchmarkNodesRequest request) {
        String[] targetIds = FederateNodes.resolveFederateNodeIds(clusterService, request.getTargetNodes());
        String[] sourceAndTargetIds = collectTargetNodeIds(targetIds, request);

        // The future is completed from the listener callback, so callers compose on it instead of
        // waiting inline.
        CompletableFuture<Void> initJobFuture = new CompletableFuture<>();
        new InitJobRequestBuilder(client)
                .setJobId(request.getBenchmarkId())
                .setNodeIds(sourceAndTargetIds)
                .setTimeout(FederateActionSettings.getTimeout(clusterService))
                .execute(new ActionListener<>() {
                    @Override
                    public void onResponse(InitJobsNodesResponse initJobResponse) {
                        // A delivered response can still carry per-node failures. They are wrapped
                        // into one TaskNodeException, so one failing node fails the whole
                        // initialization.
                        if (initJobResponse.hasFailures()) {
                            // The check leaves a future that has already failed untouched;
                            // completeExceptionally on a completed future would have no effect
                            // anyway.
                            if (!initJobFuture.isCompletedExceptionally()) {
                                initJobFuture.completeExceptionally(
                                        new TaskNodeException(
                                                initJobResponse.failures(),
                                                "Failed to initialize the job"));
                            }
                        } else {
                            initJobFuture.complete(null);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        if (!initJobFuture.isCompletedExceptionally()) {
                            initJobFuture.completeExceptionally(e);
                        }
                    }
                });
        return initJobFuture;
    }

    @Override
    public void cleanup(BenchmarkNodesRequest request) {
        String[] targetIds = FederateNodes.resolveFederateNodeIds(clusterService, request.getTargetNodes());
        String[] sourceAndTargetIds = collectTargetNodeIds(targetIds, request);

        // Nothing waits on the future that execute() returns, so a failed cleanup is not reported
        // to the caller.
        new CleanJobsRequestBuilder(client)
                .setNodeIds(sourceAndTargetIds)
                .setJobIds(request.getBenchmarkId())
                .execute();
    }
}
