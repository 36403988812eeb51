package io.siren.federate.core.action.admin.cluster.benchmark;

import io.siren.federate.core.nodes.FederateNodes;
import io.siren.federate.core.task.Task2;
import io.siren.federate.core.task.benchmark.UploadTask;

import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.service.ClusterService;

/**
 * Sends packets of the requested size from each node to the target nodes. It
 * measures the transport alone: the targets answer without reading the packets.
 */
public class UploadPacketBenchmark extends BaseBenchmark {

    public UploadPacketBenchmark(ClusterService clusterService, Client client) {
        super(clusterService, client);
    }

    @Override
    public Task2 createTask(BenchmarkActionRequest request) {
        UploadTask task = new UploadTask(request.getBenchmarkId());
        task.setPacketCount(request.getPacketCount());
        task.setPacketSize(request.getPacketSize());
        task.setThreadCount(request.getThreadCount());
        task.setClient(client);
        task.setTargetNodes(FederateNodes.resolveFederateNodes(clusterService, request.getTargetNodes()));
        return task;
    }
}
