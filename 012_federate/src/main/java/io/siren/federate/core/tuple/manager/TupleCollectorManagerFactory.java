/*
 * Builds collector managers by reflection from the class named in collector settings, passing the
 * job context plus the packet size and partitions-per-node values read from cluster settings when
 * the factory was built. After construction each manager is configured, then given its targets:
 * resolved and sorted node ids for node managers, shard iterators for shard managers. Any other
 * manager type, and any reflection failure, ends in a TupleCollectorException.
 */
package io.siren.federate.core.tuple.manager;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.action.collector.CollectorSettings;
import io.siren.federate.core.action.search.shard.target.ShardTarget;
import io.siren.federate.core.data.model.DataId;
import io.siren.federate.core.data.buffer.BufferManager;
import io.siren.federate.core.data.buffer.TaskBufferManager;
import io.siren.federate.core.upload.DataUploadService;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.Task.TaskListener;
import io.siren.federate.core.tuple.TupleSchema;
import io.siren.federate.core.data.tuple.manager.impl.TargetNodesAction;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;

import org.elasticsearch.action.search.q;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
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
    private final IndexNameExpressionResolver indexNameResolver;
    private final TaskListener taskListener;
    private final int packetSize;
    private final int partitionsPerNode;

    /**
     * 2^20, which passes the power-of-two check below.
     */
    public static final int DEFAULT_PACKET_SIZE = 1024 * 1024;

    private static final String PACKET_SIZE_SETTING_KEY = "siren.io.tuple.collector.packet_size";

    public static final Setting<Integer> PACKET_SIZE_SETTING = new Setting<>(PACKET_SIZE_SETTING_KEY,
            s -> Integer.toString(DEFAULT_PACKET_SIZE),
            s -> {
                int value = Setting.parseInt(s, 1, PACKET_SIZE_SETTING_KEY);
                // bitCount is 1 only for powers of two; e.g. 1048576 has one set bit and passes,
                // 1000 has six and is rejected. parseInt has already rejected values below 1.
                if (Integer.bitCount(value) != 1) {
                    throw new IllegalArgumentException(
                            String.format("Failed to parse value [%s] for setting [%s] must be a power of 2", s, PACKET_SIZE_SETTING_KEY));
                } else {
                    return value;
                }
            },
            new Setting.Property[] {Setting.Property.NodeScope, Setting.Property.Dynamic});

    public TupleCollectorManagerFactory(TaskContext taskInitializationContext, TaskListener taskListener) {
        this.uploadService = taskInitializationContext.uploadService;
        this.threadPool = taskInitializationContext.threadPool;
        this.clusterService = taskInitializationContext.clusterService;
        this.indexNameResolver = taskInitializationContext.indexNameResolver;
        this.taskListener = taskListener;
        ClusterSettings clusterSettings = taskInitializationContext.clusterService.getClusterSettings();
        // Although the setting is dynamic, each factory reads it once here, so updates reach only
        // factories built afterwards.
        this.packetSize = clusterSettings.get(PACKET_SIZE_SETTING);
        this.partitionsPerNode = clusterSettings.get(TargetNodesAction.PARTITIONS_PER_NODE_SETTING);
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

    public TupleCollectorManagerBase createCollector(CollectorSettings collectorSettings,
                                    TupleSchema tupleMetadata,
                                    String jobId,
                                    DataId dataId,
                                    String sourceId,
                                    TaskBufferManager taskBufferManager)
            throws TupleCollectorException {
        try {
            // The class must extend TupleCollectorManager, else asSubclass throws
            // ClassCastException, which the catch below does not wrap; it must also have a public
            // constructor with exactly these nine parameter types, the int packet size being boxed
            // to Integer.
            Constructor<? extends TupleCollectorManager> constructor = collectorSettings.getCollectorClass()
                    .asSubclass(TupleCollectorManager.class)
                    .getConstructor(String.class, DataId.class, String.class, Integer.class, TupleSchema.class, TaskListener.class,
                            DataUploadService.class, ThreadPool.class, BufferManager.class);
            TupleCollectorManagerBase collectorManager = constructor.newInstance(jobId, dataId, sourceId, packetSize, tupleMetadata,
                    taskListener, uploadService, threadPool, taskBufferManager);
            // configure runs before any target is set, so it cannot depend on the targets.
            collectorManager.configure(collectorSettings.getSettings());
            // Partitions per node is applied only to managers that also implement
            // TargetNodesAction, independent of the node and shard branches.
            if (collectorManager instanceof TargetNodesAction) {
                ((TargetNodesAction) collectorManager).setPartitionsPerNode(partitionsPerNode);
            }
            // Checked before the shard branch, so a class implementing both interfaces is treated
            // as a node manager only.
            if (collectorManager instanceof NodeTupleCollectorManager) {
                String[] targetNodes = collectorSettings.getTargetNodes()
                                                            .orElseThrow(() -> new TupleCollectorException("Target nodes are missing"));
                // Names in the settings are resolved against the current cluster state to concrete
                // node ids, then sorted so the same set of nodes yields the same order whatever
                // order the settings listed them in.
                String[] concreteTargetNodes = clusterService.state().nodes().resolveNodes(targetNodes);
                Arrays.sort(concreteTargetNodes);
                ((NodeTupleCollectorManager) collectorManager).setTargetNodes(concreteTargetNodes);
                return collectorManager;
            }
            if (collectorManager instanceof ShardTupleCollectorManager) {
                Collection<ShardTarget> searchShardTargets = collectorSettings.getSearchShardTargets().orElseThrow(() ->
                    new TupleCollectorException("Target search shards are missing"));

                GroupShardsIterator<ShardIterator> shardIterators = q.a(searchShardTargets);
                ((ShardTupleCollectorManager) collectorManager).setShardIterators(shardIterators);
                return collectorManager;
            }
            // Reached when the class implements neither target interface.
            throw new TupleCollectorException("Invalid tuple collector manager class");

        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            // InvocationTargetException carries whatever the constructor threw;
            // TupleCollectorExceptions thrown inside the try are not caught here and pass through
            // unchanged.
            throw new TupleCollectorException("Cannot instantiate collector manager: " + collectorSettings.getCollectorClass(), e);
        }
    }
}
