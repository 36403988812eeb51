/*
 * Runs a round-robin upload benchmark over a shared data entry. After the base job is registered,
 * initialize creates a data entry on the resolved target nodes, keyed by the benchmark id and
 * described by a single long column. The task from createTask writes into that same entry. Cleanup
 * runs in reverse: it deletes the data entry first and only then removes the job, whatever the
 * delete's outcome. createPhysicalOperators supplies the same column description to both the data
 * entry and the task.
 */
package io.siren.federate.core.action.admin.cluster.benchmark;

import io.siren.federate.core.action.data.DataNodesResponse;
import io.siren.federate.core.action.data.create.CreateDataAction;
import io.siren.federate.core.action.data.create.CreateDataRequestBuilder;
import io.siren.federate.core.action.data.delete.DeleteDataAction;
import io.siren.federate.core.action.data.delete.DeleteDataRequestBuilder;
import io.siren.federate.core.nodes.FederateNodes;
import io.siren.federate.core.planner.task.TaskNodeException;
import io.siren.federate.core.planner.elasticsearch.FieldType2;
import io.siren.federate.core.planner.physical.AliasedField;
import io.siren.federate.core.planner.physical.ProjectField;
import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchTypeFactory;
import io.siren.federate.core.task.Task2;
import io.siren.federate.core.task.benchmark.RoundRobinBenchmarkTask;

import java.util.concurrent.CompletableFuture;

import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rel.type.RelDataTypeFieldImpl;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.service.ClusterService;

public class DataUploadQueueBenchmark extends BaseBenchmark {

    public DataUploadQueueBenchmark(ClusterService clusterService, Client client) {
        super(clusterService, client);
    }

    /**
     * Builds a one-field schema, a long-typed field named k at index 0 wrapped as an aliased
     * projection. A new array is built on every call.
     */
    public static ProjectField[] createPhysicalOperators() {
        ElasticsearchTypeFactory typeFactory = new ElasticsearchTypeFactory();

        RelDataTypeField relField = new RelDataTypeFieldImpl("k", 0, typeFactory
                .createNullableJavaType(FieldType2.LongType.class, false));

        return new ProjectField[] { new AliasedField(relField) };
    }

    @Override
    public CompletableFuture<Void> initialize(BenchmarkNodesRequest request) {
        // thenCompose starts the data creation only after the job exists on the nodes. If job
        // initialization fails, this step is skipped and the returned future carries that failure.
        return super.initialize(request).thenCompose(aVoid -> {
            // The data entry goes to the target nodes only, whereas the job also went to the
            // request's concrete nodes.
            String[] targetIds = FederateNodes.resolveFederateNodeIds(clusterService, request.getTargetNodes());

            CompletableFuture<Void> createDataFuture = new CompletableFuture<>();
            // Job id and data id both come from the benchmark id. Because TextDataId compares by
            // that string, createTask and cleanup can address the entry by building their own
            // TextDataId.
            new CreateDataRequestBuilder(client, CreateDataAction.INSTANCE)
                    .setJobId(request.getBenchmarkId())
                    .targetNodes(targetIds)
                    .setDataId(new TextDataId(request.getBenchmarkId()))
                    .setPayload(createPhysicalOperators())
                    .execute(new ActionListener<DataNodesResponse>() {
                        @Override
                        public void onResponse(DataNodesResponse rsp) {
                            // Per-node failures inside a delivered response fail the whole step
                            // with one TaskNodeException.
                            if (rsp.hasFailures()) {
                                if (!createDataFuture.isCompletedExceptionally()) {
                                    createDataFuture.completeExceptionally(
                                            new TaskNodeException(
                                                    rsp.failures(),
                                                    "Failed to initialize the data entry"));
                                }
                            } else {
                                createDataFuture.complete(null);
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                            // The guard skips a future that has already failed, leaving its first
                            // error in place.
                            if (!createDataFuture.isCompletedExceptionally()) {
                                createDataFuture.completeExceptionally(e);
                            }
                        }
                    });
            return createDataFuture;
        });
    }

    @Override
    public void cleanup(BenchmarkNodesRequest request) {
        String[] targetIds = FederateNodes.resolveFederateNodeIds(clusterService, request.getTargetNodes());

        CompletableFuture<Void> deleteDataFuture = new CompletableFuture<>();
        new DeleteDataRequestBuilder(client, DeleteDataAction.INSTANCE)
                .setJobId(request.getBenchmarkId())
                .targetNodes(targetIds)
                .setDataId(new TextDataId(request.getBenchmarkId()))
                .execute(new ActionListener<DataNodesResponse>() {
                    @Override
                    public void onResponse(DataNodesResponse rsp) {
                        if (rsp.hasFailures()) {
                            if (!deleteDataFuture.isCompletedExceptionally()) {
                                deleteDataFuture.completeExceptionally(
                                        new TaskNodeException(
                                                rsp.failures(),
                                                "Failed to delete the data entry"));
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
                });
        // whenComplete ignores the outcome, so the job is removed even when deleting the data
        // fails. This method returns before either request finishes.
        deleteDataFuture.whenComplete((aVoid, err) -> super.cleanup(request));
    }

    @Override
    public Task2 createTask(BenchmarkActionRequest request) {
        // The task's data output equals the entry created in initialize, so it writes into that
        // entry rather than a new one.
        RoundRobinBenchmarkTask task = new RoundRobinBenchmarkTask(request.getBenchmarkId());
        task.setDataOutput(new TextDataId(request.getBenchmarkId()));
        task.setPacketCount(request.getPacketCount());
        task.setPacketSize(request.getPacketSize());
        task.setSchema(createPhysicalOperators());
        task.setThreadCount(request.getThreadCount());
        // Resolved from the same target names as in initialize, so the task reaches the nodes that
        // hold the data entry as long as cluster membership has not changed.
        task.setTargetNodes(FederateNodes.resolveFederateNodes(clusterService, request.getTargetNodes()));
        return task;
    }
}
