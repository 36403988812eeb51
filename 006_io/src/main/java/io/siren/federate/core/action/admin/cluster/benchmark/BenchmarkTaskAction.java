/*
 * Defines the benchmark variant whose node task is a BenchmarkExchangeTask. The task receives the
 * job-keyed entry id, packet count, packet size and thread count, the client, and the nodes
 * resolved from the request selector. Unlike the data variant, it sets no schema or partitions and
 * overrides neither setup nor cleanup.
 */
package io.siren.federate.core.action.admin.cluster.benchmark;

import io.siren.federate.core.io.data.DataId;
import io.siren.federate.core.tasks.Task2;
import io.siren.federate.core.tasks.exchange.BenchmarkExchangeTask;

import java.util.Arrays;

import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;

public class BenchmarkTaskAction extends BenchmarkAction {

    public BenchmarkTaskAction(ClusterService clusterService, Client client) {
        super(clusterService, client);
    }

    @Override
    public Task2 createTask(BenchmarkNodeRequest request) {
        BenchmarkExchangeTask task = new BenchmarkExchangeTask(request.getJobId());
        task.setDataIds(new DataId[]{new BenchmarkUid(request.getJobId())});
        task.setPacketCount(request.getPacketCount());
        task.setPacketSize(request.getPacketSize());
        task.setThreadCount(request.getThreadCount());
        // Only this variant hands its task the client.
        task.setClient(client);
        ClusterState clusterState = clusterService.state();
        String[] nodesIds = clusterState.nodes().resolveNodes(request.getNodeSelector());
        DiscoveryNode[] concreteNodes = Arrays.stream(nodesIds).map(clusterService.state().nodes()::get)
                .toArray(DiscoveryNode[]::new);
        task.setTargetNodes(concreteNodes);
        return task;
    }
    
}
