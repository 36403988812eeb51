/*
 * Creates tuple collector managers by reflection from collector settings and wires them to their
 * targets. The constructor reads packet size and partitions per node from cluster settings once,
 * so later dynamic changes do not reach a factory already built. createCollectorManager calls the
 * configured class's nine-argument public constructor and configures the result. Partitioned
 * managers also get partitions per node. The manager then receives either resolved target node ids
 * or search shard iterators, and a manager of neither kind is rejected. Reflection failures are
 * rethrown as CollectorManagerException with the configured class in the message.
 */
package io.siren.federate.core.io.collector;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.action.collector.CollectorSettings;
import io.siren.federate.core.action.search.shard.target.SearchShardTarget2;
import io.siren.federate.core.io.buffer.BufferManager;
import io.siren.federate.core.io.buffer.TaskBufferManager;
import io.siren.federate.core.io.data.DataId;
import io.siren.federate.core.io.tuple.collector.partitioned.PartitionedCollectorManager;
import io.siren.federate.core.planner.rel.FieldAccessor;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.TaskService;
import io.siren.federate.core.upload.DataUploadService;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;

import org.elasticsearch.action.search.u;
import org.elasticsearch.cluster.routing.GroupShardsIterator;
import org.elasticsearch.cluster.routing.ShardIterator;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.threadpool.ThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory class to help in the creation of {@link TupleCollectorManager} instances.
 *
 */
public class TupleCollectorManagerFactory {

	private static final Logger LOG = LoggerFactory.getLogger(TupleCollectorManagerFactory.class);

	private final DataUploadService dataUploadService;
	private final ThreadPool threadPool;
	private final ClusterService clusterService;
	private final TaskService.TaskListener taskListener;
	private final int packetSize;
	private final int partitionsPerNode;

	public TupleCollectorManagerFactory(TaskContext taskInitializationContext, TaskService.TaskListener taskListener) {
		this.dataUploadService = taskInitializationContext.dataUploadService;
		this.threadPool = taskInitializationContext.threadPool;
		this.clusterService = taskInitializationContext.clusterService;
		this.taskListener = taskListener;

		ClusterSettings clusterSettings = taskInitializationContext.clusterService.getClusterSettings();
		// Read once here; the setting is dynamic, but this factory keeps the value it saw at
		// construction.
		this.packetSize = clusterSettings.get(PACKET_SIZE_SETTING);
		this.partitionsPerNode = clusterSettings.get(PartitionedCollectorManager.PARTITIONS_PER_NODE_SETTING);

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

	/**
	 * Instantiates a new collector manager.
	 * @param collectorSettings Settings for the collector.
	 * @param fields Planner fields describing the collector schema.
	 * @param taskBufferManager A reference to the {@link TaskBufferManager} for the task.
	 * @return the configured collector manager
	 * @throws CollectorManagerException Thrown if the collector manager cannot be instantiated or its targets are missing
	 */
	@SuppressWarnings("unchecked")
	public TupleCollectorManager createCollectorManager(CollectorSettings collectorSettings,
														FieldAccessor[] fields,
														String jobId,
														DataId dataId,
														String sourceId,
														TaskBufferManager taskBufferManager) throws CollectorManagerException{
		try {
			// asSubclass throws an unchecked ClassCastException if the configured class does not
			// extend AbstractTupleCollectorManager, and the catch below does not handle it.
			Class<? extends AbstractTupleCollectorManager> collectorClass
				= collectorSettings.getCollectorClass().asSubclass(AbstractTupleCollectorManager.class);
			// getConstructor finds only a public constructor with exactly these parameter types;
			// the packet size is passed boxed because the parameter is declared as Integer.
			TupleCollectorManager collectorManager = collectorClass.getConstructor(String.class, DataId.class, String.class, Integer.class, FieldAccessor[].class, TaskService.TaskListener.class,
				DataUploadService.class, ThreadPool.class, BufferManager.class)
				.newInstance(jobId, dataId, sourceId, packetSize, fields, taskListener, dataUploadService, threadPool, taskBufferManager);
			// Settings are applied before partitions and targets are set, so configure cannot
			// depend on them.
			collectorManager.configure(collectorSettings.getSettings());
			//based on collector class
			if (collectorManager instanceof PartitionedCollectorManager) {
				((PartitionedCollectorManager) collectorManager).setPartitionsPerNode(partitionsPerNode);
			}
			//Collectors controlled by the collector manager implementing this interface target one or more nodes.
			if (collectorManager instanceof TargetNodesCollectorManager) {
				// Target nodes are checked before search shards, so a manager implementing both
				// interfaces gets only target nodes.
				String[] targetNodes = collectorSettings.getTargetNodes()
					.orElseThrow(() -> new CollectorManagerException("Target nodes are missing"));
				// Node names or patterns are resolved to concrete ids and sorted, so the same node
				// set always reaches the manager in the same order.
				String[] concreteTargetNodes = clusterService.state().nodes().resolveNodes(targetNodes);
				Arrays.sort(concreteTargetNodes);
				((TargetNodesCollectorManager) collectorManager).setTargetNodes(concreteTargetNodes);
				return collectorManager;
			} else if (collectorManager instanceof SearchShardCollectorManager) {
				//Collectors controlled by the collector manager implementing this interface work with a given list of Search Shards.
				Collection<SearchShardTarget2> searchShardTargets = collectorSettings.getSearchShardTargets()
					.orElseThrow(() -> new CollectorManagerException("Target search shards are missing"));
				GroupShardsIterator<ShardIterator> shardIterators = u.a(searchShardTargets);
				((SearchShardCollectorManager) collectorManager).setSearchShards(shardIterators);
				return collectorManager;
			} else {
				// Reached after construction and configure have run: a manager implementing
				// neither target interface is rejected.
				throw new CollectorManagerException("Invalid tuple collector manager class");
			}
		} catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
			// Only reflection failures are wrapped here; the exceptions thrown inside the try go
			// straight to the caller.
			throw new CollectorManagerException("Cannot instantiate collector manager: " + collectorSettings.getCollectorClass(), e);
		}
	}

	/**
	 * default packet size
	 */
	public static final int DEFAULT_PACKET_SIZE = 8 * 1024 * 1024;

	/**
	 * Node-scoped and dynamic; it defaults to DEFAULT_PACKET_SIZE, that is 8 * 1024 * 1024 =
	 * 8388608.
	 */
	private static final String PACKET_SIZE_SETTING_KEY = "siren.io.tuple.collector.packet_size";

	public static final Setting<Integer> PACKET_SIZE_SETTING = new Setting<>(PACKET_SIZE_SETTING_KEY, (s) -> Integer.toString(DEFAULT_PACKET_SIZE), (s) -> {
		// Values below 1 are rejected during parsing, before the power-of-two check.
		int value = Setting.parseInt(s, 1, PACKET_SIZE_SETTING_KEY);
		// Exactly one set bit means a power of two: 4096 passes, while 6000 (several bits set)
		// throws.
		if (Integer.bitCount(value) != 1) {
			throw new IllegalArgumentException(String.format("Failed to parse value [%s] for setting [%s] must be a power of 2", s, PACKET_SIZE_SETTING_KEY));
		}
		return value;
	}, Setting.Property.NodeScope, Setting.Property.Dynamic);
}
