package io.siren.federate.core.action.admin.cluster.benchmark;

import io.siren.federate.core.task.Task2;

import java.util.concurrent.CompletableFuture;

/**
 * A kind of node benchmark: what is set up on the nodes before the run, the task each node runs,
 * and what is removed after.
 */
public interface Benchmark {

    /**
     * Completes once the nodes are ready to run the benchmark.
     */
    CompletableFuture<Void> initialize(BenchmarkNodesRequest request);

    Task2 createTask(BenchmarkActionRequest request);

    void cleanup(BenchmarkNodesRequest request);
}
