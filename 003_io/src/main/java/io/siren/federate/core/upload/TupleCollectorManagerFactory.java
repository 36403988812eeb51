/*
 * Builds tuple collector managers for a task by reflection, from the collector class named in
 * CollectorSettings. The packet size and partitions-per-node values are read from cluster settings
 * once, in the constructor, and passed to every manager this factory creates. Each new manager
 * then gets its upload concurrency, its partition count if it is partition aware, and either
 * sorted target node ids or shard iterators, depending on whether it manages nodes or shards. Any
 * other manager type, missing targets and reflection failures all surface as
 * TupleCollectorException.
 */
package io.siren.federate.core.upload;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.bytes.BufferManager;
import io.siren.federate.core.bytes.TaskBuffers;
import io.siren.federate.core.data.common.DataId;
import io.siren.federate.core.input.TupleMetadata;
import io.siren.federate.core.data.tuple.collector.partition.PartitionAwareCollector;
import io.siren.federate.core.plan.collector.CollectorSettings;
import io.siren.federate.core.task.Task.TaskListener;
import io.siren.federate.core.task.TaskInitializationContext;
import io.siren.federate.core.upload.DataUploadService;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;

import org.elasticsearch.action.search.s;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.routing.GroupShardsIterator;
import org.elasticsearch.cluster.routing.ShardIterator;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Setting.Property;
import org.elasticsearch.search.SearchShardTarget;
import org.elasticsearch.threadpool.ThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TupleCollectorManagerFactory {

		private final static Logger LOG = LoggerFactory.getLogger(TupleCollectorManagerFactory.class);

        private final DataUploadService uploadService;
        private final ThreadPool threadPool;
        private final ClusterService clusterService;
        private final IndexNameExpressionResolver indexNameResolver;
        private final TaskListener taskListener;

        // Default tuple packet size to 1 MB
        public static final int DEFAULT_PACKET_SIZE = 1 << 20;

        private final int packetSize;
        private final int partitionsPerNode;

        private static final String PACKET_SIZE_KEY = "siren.io.tuple.collector.packet_size";

        /**
         * Dynamic, node-scoped integer setting; its default is DEFAULT_PACKET_SIZE written as a
         * string and goes through the same validator as any configured value.
         */
        public static final Setting<Integer> PACKET_SIZE_SETTING = new Setting<>(PACKET_SIZE_KEY,
        		
        	settings -> Integer.toString(DEFAULT_PACKET_SIZE),
            text -> {
                // Values below 1 are rejected here, before the power-of-two check.
                int value = Setting.parseInt(text, 1, PACKET_SIZE_KEY);
                // Exactly one set bit means a power of two: 1048576 passes, while 1000, with six
                // bits set, is rejected.
                if (Integer.bitCount(value) != 1) {
                    throw new IllegalArgumentException(
                        String.format("Failed to parse value [%s] for setting [%s] must be a power of 2", text, PACKET_SIZE_KEY));
                }
                return value;
            },
    	    Property.NodeScope, Property.Dynamic);

        public TupleCollectorManagerFactory(TaskInitializationContext taskInitializationContext, TaskListener taskListener) {
            this.uploadService = taskInitializationContext.uploadService;
            this.threadPool = taskInitializationContext.threadPool;
            this.clusterService = taskInitializationContext.clusterService;
            this.indexNameResolver = taskInitializationContext.indexNameResolver;
            this.taskListener = taskListener;

            ClusterSettings clusterSettings = taskInitializationContext.clusterService.getClusterSettings();
            // Read once here, so later dynamic updates to the setting do not change managers built
            // by this instance.
            this.packetSize = clusterSettings.get(PACKET_SIZE_SETTING);
            this.partitionsPerNode = clusterSettings.get(PartitionAwareCollector.PARTITIONS_PER_NODE_SETTING);

            LOG.debug("Initialized tuple collector manager factory with packetSize={}, partitionsPerNode={}", packetSize, partitionsPerNode);
        }

        @VisibleForTesting
        int getPartitionsPerNode() {
            return partitionsPerNode;
        }

        @VisibleForTesting
        int getPacketSize() {
            return packetSize;
        }

        public TupleCollectorManager createCollectorManager(CollectorSettings collectorSettings,
                                                            TupleMetadata tupleMetadata,
                                                            String jobId,
                                                            DataId dataId, 
                                                            String streamId,
                                                            TaskBuffers taskBufferManager) throws TupleCollectorException {
            TupleCollectorManager collectorManager;
            try {
                // The class must extend TupleCollector, or asSubclass throws ClassCastException,
                // and must declare a public constructor with exactly these nine parameter types,
                // including the boxed Integer for the packet size; the new object is then cast to
                // TupleCollectorManager.
                collectorManager = (TupleCollectorManager) collectorSettings.getCollectorClass()
                .asSubclass(TupleCollector.class)
                .getConstructor(String.class,
                    DataId.class,
                    String.class,
                    Integer.class,
                    TupleMetadata.class,
                    TaskListener.class,
                    DataUploadService.class,
                    ThreadPool.class,
                    BufferManager.class
                )
                .newInstance(jobId, dataId, streamId, packetSize, tupleMetadata, taskListener, uploadService, threadPool, taskBufferManager);
                // Applied to every manager before its targets are set.
                collectorManager.setMaxConcurrentUploads(collectorSettings.getMaxConcurrentUploads());
                
                if (collectorManager instanceof PartitionAwareCollector) {
                    ((PartitionAwareCollector) collectorManager).setPartitionsPerNode(partitionsPerNode);
                }

                // Node and shard managers are separate branches; a manager of neither kind is
                // rejected after it has already been built.
                if (collectorManager instanceof NodeCollectorManager) {
                    String[] targetNodes = collectorSettings.getTargetNodes().orElseThrow(() -> {
                        return new TupleCollectorException("Target nodes are missing");
                    });
                    // Node names from the settings are resolved to concrete node ids against the
                    // current cluster state, and sorting them afterwards makes the order handed to
                    // the manager independent of the resolution order.
                    String[] concreteTargetNodes = clusterService.state().nodes().resolveNodes(targetNodes);

                    // Sort node ids
                    Arrays.sort(concreteTargetNodes);
                    ((NodeCollectorManager)collectorManager).setTargetNodes(concreteTargetNodes);
                } else if (collectorManager instanceof ShardCollectorManager) {
                    // Shard managers require shard targets; an empty Optional fails with the
                    // message below.
                    Collection<SearchShardTarget> searchShardTargets = collectorSettings.getTargetShards().orElseThrow(() -> {
                        return new TupleCollectorException("Target search shards are missing");
                    });
                    // Create the target shard iterators from the shard targets
                    GroupShardsIterator<ShardIterator> shardIterators = s.a(searchShardTargets);
                    ((ShardCollectorManager) collectorManager).setShardIterators(shardIterators);
                } else {
                    throw new TupleCollectorException("Invalid tuple collector manager class");
                }
            } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
                // Wraps the reflective failures, keeping the cause and naming the class; a
                // TupleCollectorException thrown in the branches above is not caught here and
                // reaches the caller unchanged.
                throw new TupleCollectorException("Cannot instantiate collector manager: " + collectorSettings.getCollectorClass(), e);
            }
            return collectorManager;
        }
    }
