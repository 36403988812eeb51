/*
 * Creates tuple collector managers for a task by reflection and wires them to their targets. The
 * constructor takes the upload service, thread pool and cluster service from the task context, and
 * reads the packet size and partitions-per-node settings once. createCollectorManager instantiates
 * the configured class, applies its settings and passes the partition count to hash managers. It
 * then gives node-based managers resolved node ids and shard-based managers shard iterators; any
 * other kind is rejected.
 */
package io.siren.federate.core.io.upload;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.task.CollectorSettings;
import org.elasticsearch.search.SearchShardTarget;
import io.siren.federate.core.data.DataId;
import io.siren.federate.core.io.memory.BufferManager;
import io.siren.federate.core.io.memory.TaskBufferManager;
import io.siren.federate.core.io.collector.hash.HashPartitionerTupleCollectorManager;
import io.siren.federate.core.network.DataUploadService;
import io.siren.federate.core.planner.elasticsearch.ProjectField;
import io.siren.federate.core.task2.FederateTask;
import io.siren.federate.core.task2.TaskContext;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;

import org.elasticsearch.cluster.routing.GroupShardsIterator;
import org.elasticsearch.cluster.routing.ShardIterator;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.threadpool.ThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TupleCollectorManagerFactory {

    private static final Logger logger = LoggerFactory.getLogger(TupleCollectorManagerFactory.class);

    private final DataUploadService uploadService;
    private final ThreadPool threadPool;
    private final ClusterService clusterService;
    private final FederateTask.TaskListener taskListener;
    private final int packetSize;
    private final int partitionsPerNode;

    /**
     * 8 * 1024 * 1024 = 8388608, a power of two, so the default passes the validator below.
     */
    public static final int DEFAULT_PACKET_SIZE = 8 * 1024 * 1024;

    @Deprecated
    private static final String PACKET_SIZE_SETTING_NAME = "siren.io.tuple.collector.packet_size";
    @Deprecated
    public static final Setting<Integer> PACKET_SIZE_SETTING =
            new Setting<>(PACKET_SIZE_SETTING_NAME, s -> Integer.toString(DEFAULT_PACKET_SIZE), s -> {
                // Values below 1 are rejected by parseInt. The bitCount == 1 check then accepts
                // only powers of two: for example, 4194304 passes and 5000000 fails.
                int value = Setting.parseInt(s, 1, PACKET_SIZE_SETTING_NAME);
                // The packet size must be a power of 2
                if (Integer.bitCount(value) != 1) {
                    throw new IllegalArgumentException(String.format("Failed to parse value [%s] for setting [%s] must be a power of 2", s, PACKET_SIZE_SETTING_NAME));
                }
                return value;
            }, Setting.Property.NodeScope, Setting.Property.Dynamic, Setting.Property.Deprecated);

    public TupleCollectorManagerFactory(TaskContext taskInitializationContext, FederateTask.TaskListener taskListener) {
        this.uploadService = taskInitializationContext.dataUploadService;
        this.threadPool = taskInitializationContext.threadPool;
        this.clusterService = taskInitializationContext.clusterService;
        this.taskListener = taskListener;
        ClusterSettings clusterSettings = taskInitializationContext.clusterService.getClusterSettings();
        // Both values are copied at construction, so a later dynamic update of the packet size
        // does not reach this factory instance.
        this.packetSize = clusterSettings.get(PACKET_SIZE_SETTING);
        this.partitionsPerNode = clusterSettings.get(HashPartitionerTupleCollectorManager.PARTITIONS_PER_NODE_SETTING);
        logger.debug("Initialized tuple collector manager factory with packetSize={}, partitionsPerNode={}", packetSize, partitionsPerNode);
    }

    @VisibleForTesting
    int getPartitionsPerNode() {
        return partitionsPerNode;
    }

    @VisibleForTesting
    int getPacketSize() {
        return packetSize;
    }

    public TupleCollectorManager createCollectorManager(CollectorSettings collectorSettings, ProjectField[] projectFields,
                                                        String jobId, DataId dataId, String sourceId, TaskBufferManager taskBufferManager) throws TupleCollectorException {
        try {
            // The class must extend AbstractCollectorManager and have a public constructor with
            // exactly this parameter list. Otherwise asSubclass throws an unchecked
            // ClassCastException, which escapes the catch below.
            TupleCollectorManager collectorManager = collectorSettings.getCollectorClass()
                    .asSubclass(AbstractCollectorManager.class)
                    .getConstructor(String.class, DataId.class, String.class, Integer.class, ProjectField[].class,
                            FederateTask.TaskListener.class, DataUploadService.class, ThreadPool.class, BufferManager.class)
                    .newInstance(jobId, dataId, sourceId, packetSize, projectFields, taskListener, uploadService, threadPool, taskBufferManager);

            // Settings are applied before the targets are set, and the manager is returned only
            // after both steps.
            collectorManager.configure(collectorSettings.getSettings());

            // A hash manager gets the partitions-per-node value here, before the node or shard
            // check, because it must also be one of those kinds to be accepted.
            if (collectorManager instanceof HashPartitionerTupleCollectorManager) {
                ((HashPartitionerTupleCollectorManager) collectorManager).setPartitionsPerNode(partitionsPerNode);
            }
            // The node check comes first, so a manager that implements both interfaces only gets
            // target nodes.
            if (collectorManager instanceof NodeTupleCollectorManager) {
                String[] targetNodes = collectorSettings.getNodeIds()
                        .orElseThrow(() -> new TupleCollectorException("Target nodes are missing"));
                String[] concreteTargetNodes = clusterService.state().nodes().resolveNodes(targetNodes);
                // Sorting gives the manager the same node order whatever order the ids were
                // requested in; for example, [n2, n1] becomes [n1, n2].
                Arrays.sort(concreteTargetNodes);
                ((NodeTupleCollectorManager) collectorManager).setTargetNodes(concreteTargetNodes);
            } else if (collectorManager instanceof ShardTupleCollectorManager) {
                // Missing targets of the required kind raise a TupleCollectorException. It is not
                // among the caught types, so it reaches the caller unchanged.
                Collection<SearchShardTarget> searchShardTargets = collectorSettings.getSearchShardTargets()
                        .orElseThrow(() -> new TupleCollectorException("Target search shards are missing"));
                GroupShardsIterator<ShardIterator> shardIterators = org.elasticsearch.action.search.g.a(searchShardTargets);
                ((ShardTupleCollectorManager) collectorManager).setSearchShards(shardIterators);
            } else {
                // A manager that is neither node- nor shard-based is rejected even after it has
                // been built and configured.
                throw new TupleCollectorException("Invalid tuple collector manager class");
            }
            return collectorManager;
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            throw new TupleCollectorException("Cannot instantiate collector manager: " + collectorSettings.getCollectorClass(), e);
        }
    }
}
