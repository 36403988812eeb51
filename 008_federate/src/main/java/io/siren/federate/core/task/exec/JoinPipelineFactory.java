/*
 * Builds the operator pipeline that sends one side of a join to its target nodes, with a layout
 * chosen by the join algorithm in the task routing. The public entry point hands off to a routing,
 * hash or broadcast builder. Each builder reads settings, creates one sink up front and returns a
 * JoinStrategy. Its buildPipeline chains a tap, a data-in report, key encoding, optional binary
 * key hashing, a partition or exchange step, a data-out report and that same sink. Each pipeline
 * built from one strategy shares the sink that getSink returns, so that sink gathers the output of
 * all of them.
 */
package io.siren.federate.core.task.exec;

import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.action.task.TaskRouting;
import io.siren.federate.core.util.SettingUtils;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.io.vector.VectorType;
import io.siren.federate.core.nodes.FederateNodes;
import io.siren.federate.core.planner.physical.FieldSettings;
import io.siren.federate.core.task.Task2;
import io.siren.federate.core.task.ShardTaskContext;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.TaskServices;
import io.siren.federate.core.task.exec.join.PipelineSchemas;
import io.siren.federate.core.task.exec.join.TapFactory;
import io.siren.federate.core.task.exec.operator.BinaryHashingOperator;
import io.siren.federate.core.task.exec.operator.BroadcastExchangeOperator;
import io.siren.federate.core.task.exec.operator.HashPartitionExchangeOperator;
import io.siren.federate.core.task.exec.operator.HashPartitioningOperator;
import io.siren.federate.core.task.exec.operator.ReportDataInOperator;
import io.siren.federate.core.task.exec.operator.ReportDataOutOperator;
import io.siren.federate.core.task.exec.operator.RoutingExchangeOperator;
import io.siren.federate.core.task.exec.operator.RoutingOperator;
import io.siren.federate.core.task.exec.operator.UidDecodeOperator;
import io.siren.federate.core.task.exec.operator.UidEncodeOperator;
import io.siren.federate.core.task.exec.upload.BroadcastSink;
import io.siren.federate.core.task.exec.upload.HashPartitionSink;
import io.siren.federate.core.task.stats.TaskStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.types.pojo.Field;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.ByteSizeValue;

public class JoinPipelineFactory {

    /**
     * 1024 * 1024 bytes, so a packet holds at most 1 MiB unless a setting overrides it.
     */
    public static final int DEFAULT_MAX_PACKET_SIZE = 1024 * 1024;
    private static final String MAX_PACKET_SIZE_KEY = "siren.io.pipeline.max_packet_size";
    /**
     * 65536 is 2^16, so the default passes the power-of-two check on the batch size setting.
     */
    public static final int DEFAULT_BATCH_SIZE = 65536;
    private static final String BATCH_SIZE_KEY = "siren.io.pipeline.batch_size";
    public static final String NUMBER_OF_NODES_KEY = "siren.io.pipeline.number_of_nodes";
    /**
     * Only the exact text "-1" is the sentinel; the error message calls it all data nodes. Any
     * other text goes through Setting.parseInt with a minimum of 1, so a value such as "-2" is
     * rejected there. Positive values are returned as they are.
     */
    public static final Setting<Integer> NUMBER_OF_NODES_SETTING = new Setting<>(
            NUMBER_OF_NODES_KEY,
            (final Settings s) -> Integer.toString(-1),
            s -> {
                if (s.equals("-1")) {
                    return -1;
                } else {
                    final int value = Setting.parseInt(s, 1, NUMBER_OF_NODES_KEY);
                    if (value == 0) {
                        throw new IllegalArgumentException(
                                String.format(
                                        "Invalid value [%s] for setting [%s]: must be equal either to -1 (for all data nodes), or to a positive non-zero integer",
                                        s, NUMBER_OF_NODES_KEY));
                    }

                    return value;
                }
            },
            Setting.Property.NodeScope, Setting.Property.Dynamic);
    public static final Setting<Integer> BATCH_SIZE_SETTING = Setting.intSetting(
            BATCH_SIZE_KEY,
            DEFAULT_BATCH_SIZE,
            1,
            batchSize -> {
                // A positive int is a power of two exactly when one bit is set: 65536 has one bit
                // and is accepted, while 1000 (binary 1111101000) has six and is rejected. The
                // minimum of 1 already rules out zero and negatives.
                if (Integer.bitCount(batchSize) != 1) {
                    throw new IllegalArgumentException(String.format("Invalid value [%s] for setting [%s], it must be a power of 2", batchSize, BATCH_SIZE_KEY));
                }
            },
            Setting.Property.NodeScope, Setting.Property.Dynamic);

    /**
     * The packet size is read once, when a strategy is created, and passed to that strategy's
     * sink, so a later change applies only to strategies created afterwards.
     */
    public static final Setting<ByteSizeValue> MAX_PACKET_SIZE_SETTING = SettingUtils.powerOfTwoByteSizeSetting(
            MAX_PACKET_SIZE_KEY,
            DEFAULT_MAX_PACKET_SIZE,
            Setting.Property.NodeScope, Setting.Property.Dynamic);

    private JoinPipelineFactory() {
    }

    /**
     * Index joins broadcast without key hashing. Broadcast joins may hash the key. Hash and
     * routing joins partition rows by node. If the routing has no algorithm type, this throws
     * IllegalStateException before any sink or allocator is touched.
     */
    public static JoinStrategy createPipelineFactory(final TaskServices taskInitializationContext, final TaskContext taskExecutionContext, final Task2<ShardTaskContext>.ResultBuilder taskListener,
                                                     final TaskRouting settings, final BufferAllocator allocator) {
        final JoinQueryBuilder.AlgoType algoType = settings.getAlgoType().orElseThrow(() -> new IllegalStateException("The algo type is needed by the search task"));
        switch (algoType) {
            case INDEX_JOIN:
                return createBroadcastFactory(taskInitializationContext, taskExecutionContext, taskListener, settings, allocator, false);
            case BROADCAST_JOIN:
                // Even when this is true, hashing only happens for a BINARY key column, as
                // hashKeyOperator decides.
                final boolean shouldHashKey = !settings.getTargetVirtual(); // should only hash key if the target is physical
                return createBroadcastFactory(taskInitializationContext, taskExecutionContext, taskListener, settings, allocator, shouldHashKey);
            case HASH_JOIN:
                return createHashFactory(taskInitializationContext, taskExecutionContext, taskListener, settings, allocator);
            case ROUTING_JOIN:
                return createRoutingFactory(taskInitializationContext, taskExecutionContext, taskListener, settings, allocator);
            default:
                throw new IllegalArgumentException(String.format("Pipeline for %s doesn't exist", algoType));
        }
    }

    /**
     * Needs both shard targets and node ids in the routing; either one missing throws
     * IllegalStateException here, before the sink is created.
     */
    private static JoinStrategy createRoutingFactory(final TaskServices taskInitializationContext, final TaskContext taskExecutionContext, final Task2<ShardTaskContext>.ResultBuilder taskListener,
                                                     final TaskRouting taskSettings, final BufferAllocator allocator) {
        final Collection<SearchLocks.SearchLockShard> targetShards = targetShards(taskSettings);
        // These metadata settings are passed as the primary source to Setting.get, ahead of the
        // node's own settings. Both Settings objects are captured now, so each later build reads
        // from this snapshot.
        final Settings dynamicSettings = taskInitializationContext.clusterService.state().metadata().settings();
        final Settings nodeSettings = taskInitializationContext.clusterService.getSettings();
        final String[] targetNodes = targetNodeIds(taskSettings, taskInitializationContext);
        // The sink buffers come from the job-level allocator looked up by job id. The allocator
        // passed in only feeds the tap.
        final BufferAllocator jobBufferAllocator = taskInitializationContext.bufferAllocatorService.getJobManager(taskExecutionContext.getJobId()).getAllocator();
        final HashPartitionSink nodeSink = new HashPartitionSink(taskListener, taskInitializationContext.dataUploadService, jobBufferAllocator, taskInitializationContext.threadPool, targetNodes.length,
                MAX_PACKET_SIZE_SETTING.get(dynamicSettings, nodeSettings).getBytes(), targetNodes.length);
        return new JoinStrategy() {

            @Override
            public Tap buildPipeline(final TapFactory tapFactory, final TaskStats.PipelineStats report) {
                final int[] keyOffsets = tapFactory.getSchema().getKeyOffsets();
                // It should always be a single key
                assert keyOffsets.length == 1;
                // The single key offset indexes into the schema fields; that field is the value
                // the routing and exchange operators route on.
                final PipelineSchemas.TapField keyFieldTap = tapFactory.getSchema().getFields()[keyOffsets[0]];
                final Field keyField = keyFieldTap.getField();
                final PipelineBuilder pipelineBuilder = new PipelineBuilder(report.getTimingReport());
                pipelineBuilder.setTap(tapFactory.createTap(taskExecutionContext, allocator));
                // Batch size comes from cluster metadata, then node settings, then the default, and
                // is read again on each build.
                pipelineBuilder.getTap().setBatchSize(BATCH_SIZE_SETTING.get(dynamicSettings, nodeSettings));
                pipelineBuilder.addOperator(new ReportDataInOperator(report));
                final List<Optional<Operator2>> encodingOperators = encodingOperators(keyOffsets, tapFactory.getSchema());
                encodingOperators.forEach(op -> op.ifPresent(pipelineBuilder::addOperator));
                // Counts distinct indices among the target shards. For example, shards a/0, a/1
                // and b/0 give 2, so the single-index flag below is false. An empty target set
                // gives 0 and is also false.
                final long numIndices = countDistinctShards(targetShards);
                final RoutingOperator routingOperator = new RoutingOperator(keyField, taskInitializationContext.clusterService.state().metadata(), targetShards, targetNodes, numIndices == 1L);
                pipelineBuilder.addOperator(routingOperator);
                // Here hashing comes after the routing operator, so routing sees the key before
                // any binary hashing. In the hash strategy, hashing comes before partitioning.
                hashKeyOperator(keyOffsets[0], tapFactory.getSchema()).ifPresent(pipelineBuilder::addOperator);
                final RoutingExchangeOperator routingExchangeOperator = new RoutingExchangeOperator(taskExecutionContext, keyField, targetNodes, numIndices == 1L);
                // The exchange gets the same sorted node array and single-index flag as the
                // routing operator, so both see one node order.
                pipelineBuilder.addOperator(routingExchangeOperator);
                pipelineBuilder.addOperator(new ReportDataOutOperator(report));
                pipelineBuilder.setSink(nodeSink);
                return pipelineBuilder.build();
            }

            @Override
            public Sink getSink() {
                return nodeSink;
            }

        };
    }

    /**
     * Same as the routing builder, but needs only node ids: rows are split by key hash, not by
     * shard routing.
     */
    private static JoinStrategy createHashFactory(final TaskServices taskInitializationContext, final TaskContext taskExecutionContext, final Task2<ShardTaskContext>.ResultBuilder taskListener,
                                                  final TaskRouting taskSettings, final BufferAllocator allocator) {
        final Settings dynamicSettings = taskInitializationContext.clusterService.state().metadata().settings();
        final Settings nodeSettings = taskInitializationContext.clusterService.getSettings();
        final String[] targetNodes = targetNodeIds(taskSettings, taskInitializationContext);
        final BufferAllocator jobBufferAllocator = taskInitializationContext.bufferAllocatorService.getJobManager(taskExecutionContext.getJobId()).getAllocator();
        final HashPartitionSink nodeSink = new HashPartitionSink(taskListener, taskInitializationContext.dataUploadService, jobBufferAllocator, taskInitializationContext.threadPool, targetNodes.length,
                MAX_PACKET_SIZE_SETTING.get(dynamicSettings, nodeSettings).getBytes(), targetNodes.length);
        return new JoinStrategy() {

            @Override
            public Tap buildPipeline(final TapFactory tapFactory, final TaskStats.PipelineStats report) {
                final int[] keyOffsets = tapFactory.getSchema().getKeyOffsets();
                // It should always be a single key
                assert keyOffsets.length == 1;
                final Field keyField = tapFactory.getSchema().getFields()[keyOffsets[0]].getField();
                final PipelineBuilder pipelineBuilder = new PipelineBuilder(report.getTimingReport());
                pipelineBuilder.setTap(tapFactory.createTap(taskExecutionContext, allocator));
                // The batch size is read on each build, from the snapshot taken when the strategy
                // was created.
                pipelineBuilder.getTap().setBatchSize(BATCH_SIZE_SETTING.get(dynamicSettings, nodeSettings));
                pipelineBuilder.addOperator(new ReportDataInOperator(report));
                final List<Optional<Operator2>> encodingOperators = encodingOperators(keyOffsets, tapFactory.getSchema());
                encodingOperators.forEach(op -> op.ifPresent(pipelineBuilder::addOperator));
                hashKeyOperator(keyOffsets[0], tapFactory.getSchema()).ifPresent(pipelineBuilder::addOperator);
                // There is one partition per resolved target node. Because targetNodeIds sorts the
                // ids, each call that resolves the same ids gets the same node order for the
                // exchange.
                final HashPartitioningOperator hashPartitioningOperator = new HashPartitioningOperator(keyField, targetNodes.length);
                pipelineBuilder.addOperator(hashPartitioningOperator);
                final HashPartitionExchangeOperator hashPartitionExchangeOperator = new HashPartitionExchangeOperator(taskExecutionContext, keyField, targetNodes);
                pipelineBuilder.addOperator(hashPartitionExchangeOperator);
                pipelineBuilder.addOperator(new ReportDataOutOperator(report));
                pipelineBuilder.setSink(nodeSink);
                return pipelineBuilder.build();
            }

            @Override
            public Sink getSink() {
                return nodeSink;
            }

        };
    }

    /**
     * The broadcast sink takes no node count. Target nodes are resolved inside each build rather
     * than here, so missing node ids surface when a pipeline is built, not when the strategy is
     * created.
     */
    private static JoinStrategy createBroadcastFactory(final TaskServices taskInitializationContext, final TaskContext taskExecutionContext,
                                                       final Task2<ShardTaskContext>.ResultBuilder taskListener, final TaskRouting taskSettings, final BufferAllocator allocator,
                                                       final boolean shouldHashKey) {
        final Settings dynamicSettings = taskInitializationContext.clusterService.state().metadata().settings();
        final Settings nodeSettings = taskInitializationContext.clusterService.getSettings();
        final BufferAllocator jobBufferAllocator = taskInitializationContext.bufferAllocatorService.getJobManager(taskExecutionContext.getJobId()).getAllocator();
        final BroadcastSink broadcastSink = new BroadcastSink(taskListener, taskInitializationContext.dataUploadService, jobBufferAllocator, taskInitializationContext.threadPool,
                MAX_PACKET_SIZE_SETTING.get(dynamicSettings, nodeSettings).getBytes());
        return new JoinStrategy() {

            @Override
            public Tap buildPipeline(final TapFactory tapFactory, final TaskStats.PipelineStats report) {
                // Unlike the partitioned strategies, several keys are allowed here. The single-key
                // assertion only applies when the key is hashed.
                final int[] keyOffsets = tapFactory.getSchema().getKeyOffsets();
                final PipelineBuilder pipelineBuilder = new PipelineBuilder(report.getTimingReport());
                pipelineBuilder.setTap(tapFactory.createTap(taskExecutionContext, allocator));
                pipelineBuilder.getTap().setBatchSize(BATCH_SIZE_SETTING.get(dynamicSettings, nodeSettings));
                pipelineBuilder.addOperator(new ReportDataInOperator(report));
                final List<Optional<Operator2>> encodingOperators = encodingOperators(keyOffsets, tapFactory.getSchema());
                encodingOperators.forEach(op -> op.ifPresent(pipelineBuilder::addOperator));
                if (shouldHashKey) {
                    // It should always be a single key
                    assert keyOffsets.length == 1;
                    hashKeyOperator(keyOffsets[0], tapFactory.getSchema()).ifPresent(pipelineBuilder::addOperator);
                }
                // Resolves and sorts the node ids again on each build, so each pipeline uses the
                // node set as it resolves at build time.
                final BroadcastExchangeOperator rowsetToDataOutputOperator = new BroadcastExchangeOperator(taskExecutionContext, targetNodeIds(taskSettings, taskInitializationContext));
                pipelineBuilder.addOperator(rowsetToDataOutputOperator);
                pipelineBuilder.addOperator(new ReportDataOutOperator(report));
                pipelineBuilder.setSink(broadcastSink);
                return pipelineBuilder.build();
            }

            @Override
            public Sink getSink() {
                return broadcastSink;
            }

        };
    }

    /**
     * Returns one Optional per key offset, in the same order, and leaves it empty where no
     * encoding is needed. For example, keys at offsets 2 and 5 with ENCODE and no setting give a
     * UidEncodeOperator on field 2, then an empty slot.
     */
    private static List<Optional<Operator2>> encodingOperators(final int[] keyOffsets, final PipelineSchemas.TapSchema tapSchema) {
        final List<Optional<Operator2>> encodingOperators = new ArrayList<>(keyOffsets.length);
        for (final int keyOffset : keyOffsets) {
            final Field keyField = tapSchema.getFields()[keyOffset].getField();
            // The encoding comes from the source field's settings. An unset encoding counts as
            // NONE, which adds no operator.
            final FieldSettings.IdFieldEncoding idFieldEncoding = tapSchema.get(keyOffset).getSourceField().getSettings().getEncoding().orElse(FieldSettings.IdFieldEncoding.NONE);
            encodingOperators.add(encodingOperatorFor(idFieldEncoding, keyField));
        }

        return encodingOperators;
    }

    /**
     * The default branch maps NONE, and any constant not listed, to no operator, so the key passes
     * through unchanged.
     */
    private static Optional<Operator2> encodingOperatorFor(final FieldSettings.IdFieldEncoding idFieldEncoding, final Field field) {
        switch (idFieldEncoding) {
            case ENCODE:
                return Optional.of(new UidEncodeOperator(field));
            case DECODE:
                return Optional.of(new UidDecodeOperator(field));
            case NONE:
            default:
                return Optional.empty();
        }
    }

    /**
     * Only keys whose Arrow type maps to VectorType.BINARY get a hashing operator; keys of any
     * other type are left as they are.
     */
    private static Optional<BinaryHashingOperator> hashKeyOperator(final int keyOffset, final PipelineSchemas.TapSchema tapSchema) {
        final Field keyField = tapSchema.getFields()[keyOffset].getField();
        if (VectorType.fromArrowType(keyField.getType()) == VectorType.BINARY) {
            return Optional.of(new BinaryHashingOperator(keyField));
        }

        return Optional.empty();
    }

    private static long countDistinctShards(final Collection<SearchLocks.SearchLockShard> targetShards) {
        return targetShards.stream().map(SearchLocks.SearchLockShard::toIndex).distinct().count();
    }

    /**
     * Throws IllegalStateException when the routing has no node ids. The ids are resolved through
     * FederateNodes and then sorted in place, so resolved ids b, a come back as a, b. This gives
     * each caller a stable node order.
     */
    private static String[] targetNodeIds(final TaskRouting settings, final TaskServices taskInitializationContext) {
        final String[] targetNodes = settings.getNodeIds().orElseThrow(() -> new IllegalStateException("Target nodes are missing"));
        final String[] nodesIds = FederateNodes.resolveFederateNodeIds(taskInitializationContext.clusterService, targetNodes);
        Arrays.sort(nodesIds);
        return nodesIds;
    }

    /**
     * Only the routing join calls this. Missing shard targets throw IllegalStateException.
     */
    private static Collection<SearchLocks.SearchLockShard> targetShards(final TaskRouting settings) {
        return settings.getShardTargets().orElseThrow(() -> new IllegalStateException("Target shards are missing"));
    }

    /**
     * Each buildPipeline call creates a new tap and new operators, but ends in the same sink that
     * getSink returns.
     */
    public interface JoinStrategy {
        Tap buildPipeline(final TapFactory tapFactory, final TaskStats.PipelineStats report);
        Sink getSink();
    }
}
