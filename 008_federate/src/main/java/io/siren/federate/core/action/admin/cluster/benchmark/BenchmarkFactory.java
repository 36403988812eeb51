/*
 * Maps each BenchmarkType to a new benchmark that shares the factory's cluster service and client,
 * building a fresh object on every create call.
 */
package io.siren.federate.core.action.admin.cluster.benchmark;

import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.service.ClusterService;

public class BenchmarkFactory {

    private final ClusterService clusterService;

    private final Client client;

    public BenchmarkFactory(ClusterService clusterService, Client client) {
        this.clusterService = clusterService;
        this.client = client;
    }

    public Benchmark create(BenchmarkType type) {
        switch (type) {
            case UPLOAD_PACKET:
                return new UploadPacketBenchmark(clusterService, client);
            case DATA_UPLOAD_QUEUE:
                return new DataUploadQueueBenchmark(clusterService, client);
            case HASH_PARTITION_SINK:
                return new HashPartitionSinkBenchmark(clusterService, client);
            case HASH_PARTITION_PIPELINE:
                return new HashPartitionPipelineBenchmark(clusterService, client);
            default:
                // Not reachable for the four current constants. A constant added to BenchmarkType
                // without a case here fails at runtime with this exception, and a null type throws
                // NullPointerException from the switch instead.
                throw new IllegalArgumentException("Unknown stress test type: " + type.name());
        }
    }

    public enum BenchmarkType {
        UPLOAD_PACKET,
        DATA_UPLOAD_QUEUE,
        HASH_PARTITION_SINK,
        HASH_PARTITION_PIPELINE;
    }
}
