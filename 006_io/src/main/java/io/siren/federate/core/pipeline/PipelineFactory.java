/*
 * Turns a task's settings into a PipelineProvider, which assembles a scan-to-sink push chain for
 * one join algorithm. create picks the chain shape from the algo type. Each provider reads cluster
 * settings and builds its sink up front. Every buildPipeline call then wires a fresh scan through
 * optional id encoding and key hashing, then node partitioning or dispatch and a report step, into
 * that shared sink. The four Setting constants bound node count, partitions per node, batch
 * capacity and packet size, and each is read from cluster metadata with node settings as fallback.
 */
package io.siren.federate.core.pipeline;

import io.siren.federate.core.action.task.TaskSettings;
import io.siren.federate.core.task.BaseTask;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.TaskExecutionContext;
import io.siren.federate.core.task.TaskResult;
import io.siren.federate.core.task.pipeline.sink.BroadcastSink;
import io.siren.federate.core.task.pipeline.sink.HashPartitionSink;
import io.siren.federate.core.task.execution.report.ExecutionReport;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.io.vector.VectorType;
import io.siren.federate.core.tap.operator.HashPartitionOperator;
import io.siren.federate.core.tap.operator.KeyHashOperator;
import io.siren.federate.core.tap.operator.NodeDispatchOperator;
import io.siren.federate.core.tap.operator.PartitionOperator;
import io.siren.federate.core.tap.operator.ReportOperator;
import io.siren.federate.core.tap.operator.UidDecodeOperator;
import io.siren.federate.core.tap.operator.UidEncodeOperator;
import io.siren.federate.core.tap.scan.ScanOperatorFactory;

import java.util.Arrays;
import java.util.Optional;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.types.pojo.Field;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.concurrent.EsExecutors;

public class PipelineFactory {
    public static final int DEFAULT_MAX_PACKET_SIZE = 1024 * 1024;
    private static final String MAX_PACKET_SIZE_KEY = "siren.io.pipeline.max_packet_size";
    private static final String PARTITIONS_PER_NODE_KEY = "siren.io.pipeline.hash.partitions_per_node";
    public static final int DEFAULT_BATCH_SIZE = 65536;
    private static final String BATCH_SIZE_KEY = "siren.io.pipeline.batch_size";
    public static final String NUMBER_OF_NODES_KEY = "siren.io.pipeline.number_of_nodes";
    /**
     * The default of -1 selects all nodes. The exact string "-1" is accepted before parsing, and
     * any other value must parse to at least 1.
     */
    public static final Setting<Integer> NUMBER_OF_NODES_SETTING = new Setting<>(NUMBER_OF_NODES_KEY,
            (s) -> Integer.toString(-1),
            (s) -> {
                if (s.equals("-1")) {
                    // -1 is a special value, meaning all nodes
                    return -1;
                }

                int value = Setting.parseInt(s, 1, NUMBER_OF_NODES_KEY);

                if (value == 0) {
                    throw new IllegalArgumentException(
                            String.format("Invalid value [%s] for setting [%s]: must be equal either to -1 (for all data nodes), or to a positive non-zero integer", s, NUMBER_OF_NODES_KEY)
                    );
                }

                return value;
            },
            Setting.Property.NodeScope, Setting.Property.Dynamic);
    /**
     * The default is the number of allocated processors minus one, never below one: 8 processors
     * give 7, and a single processor gives max(0, 1) = 1.
     */
    public static final Setting<Integer> PARTITIONS_PER_NODE_SETTING = new Setting<>(PARTITIONS_PER_NODE_KEY,
            (s) -> Integer.toString(Math.max(EsExecutors.allocatedProcessors(s) - 1, 1)),
            (s) -> Setting.parseInt(s, 1, PARTITIONS_PER_NODE_KEY),
            Setting.Property.NodeScope, Setting.Property.Dynamic);
    public static final Setting<Integer> BATCH_SIZE_SETTING =
            Setting.intSetting(BATCH_SIZE_KEY, DEFAULT_BATCH_SIZE, 1,
                    (value) -> {
                // bitCount == 1 holds only for powers of two. 65536 has one set bit and passes,
                // while 1000 has six and is rejected. The minimum of 1 already excludes zero and
                // negative values.
                if (!(Integer.bitCount(value) == 1)) {
                    throw new IllegalArgumentException(
                            String.format("Invalid value [%s] for setting [%s], it must be a power of 2", value, BATCH_SIZE_KEY)
                    );
                }
            },Setting.Property.NodeScope, Setting.Property.Dynamic);
    public static final Setting<Integer> MAX_PACKET_SIZE_SETTING =
            Setting.intSetting(MAX_PACKET_SIZE_KEY, DEFAULT_MAX_PACKET_SIZE, 1,
                    (value) -> {
                        // Same power-of-two rule as the batch size. The 1024 * 1024 default is
                        // 2^20 and has a single set bit.
                        if (!(Integer.bitCount(value) == 1)) {
                            throw new IllegalArgumentException(
                                    String.format("Invalid value [%s] for setting [%s], it must be a power of 2", value, MAX_PACKET_SIZE_KEY)
                            );
                        }
                    },Setting.Property.NodeScope, Setting.Property.Dynamic);

    private PipelineFactory() {

    }

    public static PipelineProvider create(TaskContext taskInitializationContext,
                                          TaskExecutionContext taskExecutionContext,
                                          BaseTask<TaskResult>.TaskListener taskListener,
                                          TaskSettings settings,
                                          BufferAllocator allocator) {
        // A task without an algo type fails with IllegalStateException before any pipeline is
        // built.
        JoinQueryBuilder.AlgoType algoType = settings.getAlgoType()
                .orElseThrow(() -> new IllegalStateException("The algo type is needed by the search task"));
        switch (algoType) {
            case INDEX_JOIN:
                return createBroadcastPipeline(taskInitializationContext, taskExecutionContext, taskListener, settings, allocator, false);
            case BROADCAST_JOIN:
                // Broadcast hashing is requested only for non-virtual targets. Index joins never
                // request it, and the hash pipeline always passes true in its own builder.
                boolean shouldHashKey = !settings.getTargetVirtual();
                return createBroadcastPipeline(taskInitializationContext, taskExecutionContext, taskListener, settings, allocator, shouldHashKey);
            case HASH_JOIN:
                return createHashPipeline(taskInitializationContext,
                        taskExecutionContext,
                        taskListener,
                        settings, allocator);
        }
        // Reached only for algo types that have no case, since the switch has no default.
        throw new IllegalArgumentException(String.format("Pipeline for %s doesn't exist", algoType));
    }

    private static PipelineProvider createHashPipeline(TaskContext taskInitializationContext,
                                                       TaskExecutionContext taskExecutionContext,
                                                       BaseTask<TaskResult>.TaskListener taskListener,
                                                       TaskSettings taskSettings,
                                                       BufferAllocator allocator) {
        // Setting.get(primary, secondary) prefers the cluster metadata settings and falls back to
        // node settings. Both objects are captured here, so the settings read later inside
        // buildPipeline come from this snapshot.
        Settings dynamicSettings = taskInitializationContext.clusterService.state().metadata().settings();
        Settings nodeSettings = taskInitializationContext.clusterService.getSettings();
        // Nodes are resolved once per provider, so every pipeline it builds partitions over the
        // same sorted node array.
        String[] targetNodes = resolveTargetNodes(taskSettings, taskInitializationContext);
        HashPartitionSink hashSink = new HashPartitionSink(taskListener, taskInitializationContext.uploader,
                taskInitializationContext.logger, targetNodes.length, MAX_PACKET_SIZE_SETTING.get(dynamicSettings, nodeSettings),
                targetNodes.length);
        return new PipelineProvider() {
            @Override
            public Source buildPipeline(ScanOperatorFactory tapFactory, ExecutionReport report) {
                // The key is the key field of the schema leaf chosen by getLeafIndex, and it may
                // be replaced below by the hash field.
                Field keyField = tapFactory.getSchema().getLeaves()[tapFactory.getSchema().getLeafIndex()].getKeyField();

                PipelineAssembler pipelineBuilder = new PipelineAssembler();
                pipelineBuilder.setTap(tapFactory.createScan(taskExecutionContext, allocator));
                // Batch capacity is applied to the tap before the chain is built.
                pipelineBuilder.getTap().setCapacity(BATCH_SIZE_SETTING.get(dynamicSettings, nodeSettings));

                Optional<Operator> encodingOperator = createEncodingOperator(taskSettings.getIdFieldEncoding(), keyField);
                encodingOperator.ifPresent(pipelineBuilder::addOperator);

                // Hashing is requested here, but createHashingOperator still returns empty unless
                // the key is BINARY.
                Optional<KeyHashOperator> hashingOperator = createHashingOperator(true, keyField);
                if (hashingOperator.isPresent()) {
                    KeyHashOperator binaryHashingOperator = hashingOperator.get();
                    pipelineBuilder.addOperator(binaryHashingOperator);
                    // When hashing applies, both partition operators key on the hash column
                    // instead of the raw key.
                    keyField = binaryHashingOperator.getHashField();
                }

                int nbPartitions = PARTITIONS_PER_NODE_SETTING.get(dynamicSettings, nodeSettings);
                // The total partition count spans all target nodes: with 7 partitions per node and
                // 3 nodes, the operator splits the batch into 21 partitions.
                HashPartitionOperator hashPartitioningOperator = new HashPartitionOperator(keyField, nbPartitions * targetNodes.length);
                pipelineBuilder.addOperator(hashPartitioningOperator);

                // Gets the per-node count and the sorted node array, whose product is the
                // partition total used just above.
                PartitionOperator partitionOperator = new PartitionOperator(taskExecutionContext,
                        keyField,
                        nbPartitions,
                        targetNodes);
                pipelineBuilder.addOperator(partitionOperator);

                // The report operator is added last, so it sits directly in front of the sink.
                pipelineBuilder.addOperator(new ReportOperator(report));
                pipelineBuilder.setSink(hashSink);
                return pipelineBuilder.build();
            }

            @Override
            public Sink getSink() {
                // The same sink instance is returned for every pipeline this provider builds.
                return hashSink;
            }
        };
    }

    private static PipelineProvider createBroadcastPipeline(TaskContext taskInitializationContext,
                                                            TaskExecutionContext taskExecutionContext,
                                                            BaseTask<TaskResult>.TaskListener taskListener,
                                                            TaskSettings taskSettings,
                                                            BufferAllocator allocator,
                                                            boolean shouldHashKey) {
        // Same snapshot rule as in the hash pipeline: both settings objects are captured once per
        // provider.
        final Settings dynamicSettings = taskInitializationContext.clusterService.state().metadata().settings();
        Settings nodeSettings = taskInitializationContext.clusterService.getSettings();
        BroadcastSink broadcastSink = new BroadcastSink(taskListener,
                taskInitializationContext.uploader,
                taskInitializationContext.logger,
                MAX_PACKET_SIZE_SETTING.get(dynamicSettings, nodeSettings));
        return new PipelineProvider() {
            @Override
            public Source buildPipeline(ScanOperatorFactory tapFactory, ExecutionReport report) {
                Field keyField = tapFactory.getSchema().getLeaves()[tapFactory.getSchema().getLeafIndex()].getKeyField();

                PipelineAssembler pipelineBuilder = new PipelineAssembler();
                pipelineBuilder.setTap(tapFactory.createScan(taskExecutionContext, allocator));
                pipelineBuilder.getTap().setCapacity(BATCH_SIZE_SETTING.get(dynamicSettings, nodeSettings));

                Optional<Operator> encodingOperator = createEncodingOperator(taskSettings.getIdFieldEncoding(), keyField);
                encodingOperator.ifPresent(pipelineBuilder::addOperator);

                // Unlike the hash pipeline, the key field is not swapped for the hash field here,
                // since no later operator in this chain takes a key field.
                Optional<KeyHashOperator> hashingOperator = createHashingOperator(shouldHashKey, keyField);
                hashingOperator.ifPresent(pipelineBuilder::addOperator);

                // Target nodes are resolved on each buildPipeline call, against the cluster state
                // current at that call.
                NodeDispatchOperator nodeDispatchOperator = new NodeDispatchOperator(taskExecutionContext, resolveTargetNodes(taskSettings, taskInitializationContext));
                pipelineBuilder.addOperator(nodeDispatchOperator);

                pipelineBuilder.addOperator(new ReportOperator(report));

                pipelineBuilder.setSink(broadcastSink);
                return pipelineBuilder.build();
            }

            @Override
            public Sink getSink() {
                return broadcastSink;
            }
        };
    }

    private static Optional<Operator> createEncodingOperator(TaskSettings.IdFieldEncoding idFieldEncoding, Field keyField) {
        // Any constant other than ENCODE or DECODE adds no operator. A null encoding makes the
        // switch throw NullPointerException.
        switch (idFieldEncoding) {
            case ENCODE:
                return Optional.of(new UidEncodeOperator(keyField));
            case DECODE:
                return Optional.of(new UidDecodeOperator(keyField));
            default:
                return Optional.empty();
        }
    }

    private static Optional<KeyHashOperator> createHashingOperator(boolean shouldHashKey, Field keyField) {
        // The key's Arrow type is mapped to VectorType, and only BINARY keys are hashed. Keys of
        // any other type pass through unchanged.
        if (!shouldHashKey || (VectorType.fromArrowType(keyField.getType()) != VectorType.BINARY))
            return Optional.empty();
        return Optional.of(new KeyHashOperator(keyField));
    }

    private static String[] resolveTargetNodes(TaskSettings settings, TaskContext taskInitializationContext) {
        // Missing node ids fail with IllegalStateException.
        String[] targetNodes = settings.getNodeIds()
                .orElseThrow(() -> new IllegalStateException("Target nodes are missing"));
        // DiscoveryNodes.resolveNodes expands the given ids, names or patterns into node ids of
        // the current cluster state.
        targetNodes = taskInitializationContext.clusterService.state().nodes().resolveNodes(targetNodes);
        // Sorting makes the array order depend only on the resolved set of nodes, not on the order
        // given in the settings.
        Arrays.sort(targetNodes);
        return targetNodes;
    }


    /**
     * buildPipeline returns the tap at the head of a freshly assembled chain, and getSink exposes
     * the sink that all chains of this provider share.
     */
    public interface PipelineProvider {
        Source buildPipeline(ScanOperatorFactory tapFactory, ExecutionReport report);

        Sink getSink();
    }


}
