package io.siren.federate.core.planner.query.logical;

import io.siren.federate.core.planner.sql.logical.PlanNode;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.elasticsearch.client.internal.Client;

/**
 * The client side of a job: it hands the optimized logical plan of the job over to the job
 * executor, where the stages of the plan are built and run with the client.
 */
public class ClientAdapter {

    private final Client client;
    private final ExecutorService executor;

    public ClientAdapter(Client client, ExecutorService executor) {
        this.client = client;
        this.executor = executor;
    }

    public Client getClient() {
        return client;
    }

    /**
     * Completes on the job executor with the plan, or exceptionally when the executor rejects it.
     */
    public CompletableFuture<PlanNode> dispatch(PlanNode plan) {
        return CompletableFuture.supplyAsync(() -> plan, executor);
    }
}
