/*
 * Runs the data-exchange benchmark. Before the run, it creates a data entry on every node the
 * request's selector resolves to; the entry is keyed by the job id and described by a one-field
 * schema. After the run, it deletes that entry and then runs the base cleanup. createTask builds a
 * DataExchangeTask that points at the same entry id, the same schema and the resolved nodes. The
 * id, schema and node set must therefore match across setup, task and cleanup.
 */
package io.siren.federate.core.action.admin.cluster.benchmark;

import io.siren.federate.core.action.data.DataResponse;
import io.siren.federate.core.action.data.create.CreateDataAction;
import io.siren.federate.core.action.data.create.CreateDataRequestBuilder;
import io.siren.federate.core.action.data.delete.DeleteDataAction;
import io.siren.federate.core.action.data.delete.DeleteDataRequestBuilder;
import io.siren.federate.core.io.data.DataId;
import io.siren.federate.core.planner.PlannerTypes;
import io.siren.federate.core.planner.execution.error.PlannerException;
import io.siren.federate.core.planner.field.Field2;
import io.siren.federate.core.planner.field.RelDataField;
import io.siren.federate.core.planner.type.PlannerType;
import io.siren.federate.core.tasks.Task2;
import io.siren.federate.core.exchange.DataExchangeTask;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rel.type.RelDataTypeFieldImpl;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;

public class BenchmarkDataAction extends BenchmarkAction {

    public BenchmarkDataAction(ClusterService clusterService, Client client) {
        super(clusterService, client);
    }

    /**
     * Builds a new one-field schema on each call: a field named k at index 0, mapped from the
     * planner Text type. The setup payload and the task schema both come from here, so changing it
     * changes both together.
     */
    public static Field2[] schema() {
        PlannerTypes.TypeMapper typeFactory = new PlannerTypes.TypeMapper();
        RelDataTypeField rdf = new RelDataTypeFieldImpl("k", 0, typeFactory.mapType(PlannerType.Text.class, false));
        return new Field2[]{
            new RelDataField(rdf)
        };
    }

    @Override
    public CompletableFuture<Void> setup(BenchmarkRequest request) {
        // Chains after the base setup, so the create request is sent only if that step succeeds; a
        // base failure propagates and skips creation. The returned future settles when the create
        // action answers with a response or a failure.
        return super.setup(request)
                .thenCompose(unused -> {
                    ClusterState clusterState = clusterService.state();
                    // Resolves the node selector against the cluster state at this moment.
                    // createTask and cleanup each resolve it again, so a node that joins or leaves
                    // in between can change the set.
                    String[] nodesIds = clusterState.nodes().resolveNodes(request.getNodeSelector());
                    CompletableFuture<Void> createDataFuture = new CompletableFuture<>();
                    // Create the benchmark data entry on every target node
                    new CreateDataRequestBuilder(client, CreateDataAction.INSTANCE)
                            .setJobId(request.getJobId())
                            .targetNodes(nodesIds)
                            .setDataId(new BenchmarkUid(request.getJobId()))
                            .setPayload(schema())
                            .execute(new ActionListener<>() {

                                // A response with any per-node failure fails the whole setup with
                                // a PlannerException that carries those failures. The
                                // completed-exceptionally check keeps an earlier failure as the
                                // reported cause.
                                public void handleCreateResponse(DataResponse rsp) {
                                    if (rsp.hasFailures()) {
                                        if (!createDataFuture.isCompletedExceptionally()) {
                                            createDataFuture.completeExceptionally(
                                                    new PlannerException(
                                                            rsp.failures(),
                                                            "Failed to create the data entry"
                                                    )
                                            );
                                        }
                                    } else {
                                        createDataFuture.complete(null);
                                    }
                                }

                                @Override
                                public void onFailure(Exception e) {
                                    if (!createDataFuture.isCompletedExceptionally()) {
                                        createDataFuture.completeExceptionally(e);
                                    }
                                }

                                @Override
                                public void onResponse(DataResponse response) {
                                    handleCreateResponse(response);
                                }
                            });
                    return createDataFuture;
                });
    }

    @Override
    public void cleanup(BenchmarkRequest request) {
        // Sends the delete for the same job-keyed entry to the nodes resolved now. The method
        // returns without waiting; the base cleanup runs later, on whichever thread completes
        // deleteDataFuture.
        ClusterState clusterState = clusterService.state();
        String[] targetIds = clusterState.nodes().resolveNodes(request.getNodeSelector());
        CompletableFuture<Void> deleteDataFuture = new CompletableFuture<>();
        new DeleteDataRequestBuilder(client, DeleteDataAction.INSTANCE)
                .setJobId(request.getJobId())
                .targetNodes(targetIds)
                .setDataId(new BenchmarkUid(request.getJobId()))

                .execute(new ActionListener<>() {

                    // Any per-node failure turns into a PlannerException carrying those failures.
                    // An already-failed future keeps its first cause.
                    public void handleDeleteResponse(DataResponse rsp) {
                        if (rsp.hasFailures()) {
                            if (!deleteDataFuture.isCompletedExceptionally()) {
                                deleteDataFuture.completeExceptionally(
                                        new PlannerException(
                                                rsp.failures(),
                                                "Failed to delete the data entry"
                                        )
                                );
                            }
                        } else {
                            deleteDataFuture.complete(null);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        if (!deleteDataFuture.isCompletedExceptionally()) {
                            deleteDataFuture.completeExceptionally(e);
                        }
                    }

                    @Override
                    public void onResponse(DataResponse response) {
                        handleDeleteResponse(response);
                    }
                });
        // Run the base cleanup once the data entry deletion has finished, whatever its outcome
        deleteDataFuture.whenComplete((unused, error) -> {
            super.cleanup(request);
        });
    }

    @Override
    public Task2 createTask(BenchmarkNodeRequest request) {
        // Configures the exchange task from the node request. It reads the entry created in setup,
        // since it uses the same BenchmarkUid built from the job id, and it uses the same schema.
        // It copies packet count, packet size, thread count and partitions per node from the
        // request.
        DataExchangeTask task = new DataExchangeTask(request.getJobId());
        task.setDataIds(new DataId[]{new BenchmarkUid(request.getJobId())});
        task.setPacketCount(request.getPacketCount());
        task.setPacketSize(request.getPacketSize());
        task.setSchema(schema());
        task.setThreadCount(request.getThreadCount());
        task.setPartitionsPerNode(request.getPartitionsPerNode());
        ClusterState clusterState = clusterService.state();
        String[] nodesIds = clusterState.nodes().resolveNodes(request.getNodeSelector());
        // Turns the resolved node ids into DiscoveryNode objects by looking each one up in the
        // cluster nodes.
        DiscoveryNode[] concreteNodes = Arrays.stream(nodesIds).map(clusterService.state().nodes()::get)
                .toArray(DiscoveryNode[]::new);
        task.setTargetNodes(concreteNodes);
        return task;
    }

}
