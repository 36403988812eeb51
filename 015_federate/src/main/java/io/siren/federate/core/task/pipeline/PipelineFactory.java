/*
 * Builds the data-transfer pipeline for a join task from its settings, and defines the node-level
 * dynamic settings that size it. create picks a plan by join algorithm. The plan's sink is built
 * once when create runs, while each buildPipeline call builds a new tap and operator chain that
 * ends at that same sink. Operators are added in the order they run, since PipelineBuilder links
 * them first-in first-out from the tap to the sink. Batch and packet sizes are read with cluster
 * metadata settings taking precedence over node settings.
 */
package io.siren.federate.core.task.pipeline;

import io.siren.federate.core.action.search.shard.ShardTargets;
import io.siren.federate.core.action.task.TaskSettings;
import io.siren.federate.core.task.CancellableShardTaskContext;
import io.siren.federate.core.task.FederateTask;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.TransferInfo;
import io.siren.federate.core.task.pipeline.operator.ByteArrayOperator;
import io.siren.federate.core.task.pipeline.operator.HashPartitionExchangeOperator;
import io.siren.federate.core.task.pipeline.operator.HashPartitioningOperator;
import io.siren.federate.core.task.pipeline.operator.IdDecodingOperator;
import io.siren.federate.core.task.pipeline.operator.IdEncodingOperator;
import io.siren.federate.core.task.pipeline.operator.ProgressOperator;
import io.siren.federate.core.task.pipeline.operator.ReportOperator;
import io.siren.federate.core.task.pipeline.operator.RoutingExchangeOperator;
import io.siren.federate.core.task.pipeline.operator.RoutingOperator;
import io.siren.federate.core.task.pipeline.operator.RowsetToDataOutputOperator;
import io.siren.federate.core.task.pipeline.sink.BroadcastSink;
import io.siren.federate.core.task.pipeline.sink.NodeSink;
import io.siren.federate.core.task.pipeline.tap.TapFactory;
import io.siren.federate.core.task.pipeline.tap.schema.TapSchema;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.io.vector.VectorType;
import io.siren.federate.core.planner.physical.FieldSettings;
import io.siren.federate.core.search.project.ProjectReport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.types.pojo.Field;
import org.elasticsearch.common.settings.Setting;

public class PipelineFactory {

    /**
     * Equals 2^20, so the default passes the power-of-two check on MAX_PACKET_SIZE.
     */
    public static final int DEFAULT_MAX_PACKET_SIZE = 1048576;

    private static final String MAX_PACKET_SIZE_KEY = "siren.io.pipeline.max_packet_size";

    /**
     * Equals 2^16, so the default passes the power-of-two check on BATCH_SIZE.
     */
    public static final int DEFAULT_BATCH_SIZE = 65536;

    private static final String BATCH_SIZE_KEY = "siren.io.pipeline.batch_size";

    public static final String NUMBER_OF_NODES_KEY = "siren.io.pipeline.number_of_nodes";

    /**
     * Defaults to -1; any other value must parse as an integer of at least 1, since
     * Setting.parseInt enforces that minimum. Being Dynamic, it can change at runtime through
     * cluster settings.
     */
    public static final Setting<Integer> NUMBER_OF_NODES = new Setting<>(
        NUMBER_OF_NODES_KEY,
        s -> Integer.toString(-1),
        s -> {
            // Only the exact text -1 takes this branch; a form such as -01 goes to parseInt and
            // fails its minimum of 1.
            if (s.equals("-1")) {
                return -1;
            }
            int value = Setting.parseInt(s, 1, NUMBER_OF_NODES_KEY);
            if (value == 0) {
                throw new IllegalArgumentException(String.format("Invalid value [%s] for setting [%s]: must be equal either to -1 (for all data nodes), or to a positive non-zero integer", s, NUMBER_OF_NODES_KEY));
            }

            return value;
        },
        Setting.Property.NodeScope,
        Setting.Property.Dynamic
    );

    /**
     * Integer.bitCount is 1 only for powers of two: 65536 passes, while 1000 (binary 1111101000,
     * six set bits) fails. The minimum of 1 excludes zero and negatives.
     */
    public static final Setting<Integer> BATCH_SIZE = Setting.intSetting(
        BATCH_SIZE_KEY,
        DEFAULT_BATCH_SIZE,
        1,
        value -> {
            if (Integer.bitCount(value) != 1)
                throw new IllegalArgumentException(String.format("Invalid value [%s] for setting [%s], it must be a power of 2", value, "siren.io.pipeline.batch_size"));
        },
        Setting.Property.NodeScope,
        Setting.Property.Dynamic
    );

    /**
     * Same power-of-two rule as BATCH_SIZE, reported under this setting's own key; 1 (2^0) is the
     * smallest accepted value.
     */
    public static final Setting<Integer> MAX_PACKET_SIZE = Setting.intSetting(
        MAX_PACKET_SIZE_KEY,
        DEFAULT_MAX_PACKET_SIZE,
        1,
        value -> {
            if (Integer.bitCount(value) != 1)
                throw new IllegalArgumentException(String.format("Invalid value [%s] for setting [%s], it must be a power of 2", value, MAX_PACKET_SIZE_KEY));
        },
        Setting.Property.NodeScope,
        Setting.Property.Dynamic
    );

    /**
     * Holds only static members, so it is never instantiated.
     */
    private PipelineFactory() {

    }

    /**
     * getSink returns the sink made once in create; each buildPipeline call makes a new tap and
     * operators and subscribes that same sink at the end of the new chain.
     */
    public interface PipelinePlan {
        Tap buildPipeline(TapFactory studioTapFactory, ProjectReport.WorkerReport report);
        Sink getSink();
    }

    /**
     * Fails with IllegalStateException when the settings carry no algorithm. INDEX_JOIN and
     * BROADCAST_JOIN both broadcast and differ only in whether the key may be converted to a byte
     * array; HASH_JOIN partitions by key hash and ROUTING_JOIN uses the target shards.
     */
    public static PipelinePlan create(TaskContext taskContext, TransferInfo taskExecutionInfo, FederateTask<CancellableShardTaskContext>.Listener listener, TaskSettings taskSettings, BufferAllocator allocator) {
        final JoinQueryBuilder.AlgoType algoType = taskSettings.getAlgoType().orElseThrow(() -> new IllegalStateException("The algo type is needed by the search task"));

        switch (algoType) {
            case INDEX_JOIN:
                return createBroadcast(taskContext, taskExecutionInfo, listener, taskSettings, allocator, false);
            case BROADCAST_JOIN:
                // The byte-array key step is allowed only when the target is not virtual; for
                // INDEX_JOIN it is never added.
                boolean shouldHashKey = !taskSettings.isTargetVirtual();
                return createBroadcast(taskContext, taskExecutionInfo, listener, taskSettings, allocator, shouldHashKey);
            case HASH_JOIN:
                return createHash(taskContext, taskExecutionInfo, listener, taskSettings, allocator);
            case ROUTING_JOIN:
                return createRouting(taskContext, taskExecutionInfo, listener, taskSettings, allocator);
            // Any other algorithm constant has no pipeline and is rejected.
            default:
                throw new IllegalArgumentException(String.format("Pipeline for %s doesn't exist", algoType));
        }
    }

    /**
     * Target shards and node ids are fixed when the plan is created, while the cluster metadata
     * used for routing is read again at each buildPipeline call. Missing shard targets or node ids
     * throw IllegalStateException here.
     */
    private static PipelinePlan createRouting(TaskContext taskContext, TransferInfo taskExecutionInfo, FederateTask<CancellableShardTaskContext>.Listener listener, TaskSettings taskSettings, BufferAllocator allocator) {
        var targetShards = getTargetShards(taskSettings);
        var indexSettings = taskContext.clusterService.state().metadata().settings();
        var nodeSettings = taskContext.clusterService.getSettings();
        var targetNodeIds = resolveTargetNodes(taskSettings, taskContext);

        // The sink allocates from the job-scoped allocator, while the tap uses the allocator
        // passed to create.
        var jobAllocator = taskContext.bufferAllocatorService.forJob(taskExecutionInfo.getJobId()).getAllocator();
        // Built once and returned by getSink; it receives the resolved node count in two
        // arguments, plus the max packet size.
        var broadcastSender = new NodeSink(
            listener,
            taskContext.dataUploadService,
            jobAllocator,
            taskContext.threadPool,
            targetNodeIds.length, (int) MAX_PACKET_SIZE.get(indexSettings, nodeSettings),
            targetNodeIds.length);

        return new PipelinePlan() {
            @Override
            public Tap buildPipeline(TapFactory studioTapFactory, ProjectReport.WorkerReport report) {
                var keyIndices = studioTapFactory.getSchema().getKeyOffsets();
                // Checked only when assertions are enabled; otherwise, with several keys, only the
                // first key column drives routing and byte-array conversion.
                assert keyIndices.length == 1;
                var keyColumn = studioTapFactory.getSchema().getFields()[keyIndices[0]];
                var keyField = keyColumn.getField();

                // report.getStats supplies the TimingReport, so the tap and every operator added
                // below register a timer in it.
                var builder = new PipelineBuilder(report.getStats());
                builder.setTap(studioTapFactory.createTap(taskExecutionInfo, allocator));
                // As in the other plans, the batch size comes from cluster and node settings.
                builder.getTap().setBatchLimit(BATCH_SIZE.get(indexSettings, nodeSettings));
                // Resulting chain: tap, progress, encoding operators, routing, optional byte-array
                // conversion, routing exchange, report, sink.
                var progressOperator = new ProgressOperator(report);

                builder.addOperator(progressOperator);

                // One Optional per key column; empty ones add nothing.
                var encodingOperators = encodingOperators(keyIndices, studioTapFactory.getSchema());
                encodingOperators
                    .forEach(op -> op.ifPresent(builder::addOperator));

                // Counts distinct index names among the target shards; the single-index flag below
                // is true only when that count is 1.
                var numIndices = countDistinctShards(targetShards);
                // Metadata comes from the current cluster state each time a pipeline is built.
                var routingOperator = new RoutingOperator(keyField, taskContext.clusterService.state().metadata(), targetShards, targetNodeIds, numIndices == 1);

                builder.addOperator(routingOperator);

                // Here the routing step sees the key before byte-array conversion, whereas the
                // hash plan converts it before partitioning.
                byteArrayOperator(keyIndices[0], studioTapFactory.getSchema())
                    .ifPresent(builder::addOperator);

                var routingExchangeOperator = new RoutingExchangeOperator(taskExecutionInfo, keyField, targetNodeIds, numIndices == 1);
                builder.addOperator(routingExchangeOperator);

                var reporter = new ReportOperator(report);
                builder.addOperator(reporter);

                builder.setSink(broadcastSender);
                return builder.build();
            }

            @Override
            public Sink getSink() {
                return broadcastSender;
            }
        };
    }

    /**
     * Same settings and sink as the routing plan but needs no shard targets; rows are partitioned
     * over the resolved target nodes, and missing node ids throw IllegalStateException.
     */
    private static PipelinePlan createHash(TaskContext taskContext, TransferInfo taskExecutionInfo, FederateTask<CancellableShardTaskContext>.Listener listener, TaskSettings taskSettings, BufferAllocator allocator) {
        var indexSettings = taskContext.clusterService.state().metadata().settings();
        var nodeSettings = taskContext.clusterService.getSettings();
        var targetNodeIds = resolveTargetNodes(taskSettings, taskContext);

        var jobAllocator = taskContext.bufferAllocatorService.forJob(taskExecutionInfo.getJobId()).getAllocator();
        var hashPartitioningSender = new NodeSink(
            listener,
            taskContext.dataUploadService,
            jobAllocator, taskContext.threadPool,
            targetNodeIds.length,
            (int) MAX_PACKET_SIZE.get(indexSettings, nodeSettings), targetNodeIds.length);

        return new PipelinePlan() {
            @Override
            public Tap buildPipeline(TapFactory studioTapFactory, ProjectReport.WorkerReport report) {
                var keyIndices = studioTapFactory.getSchema().getKeyOffsets();
                assert keyIndices.length == 1;
                var keyColumn = studioTapFactory.getSchema().getFields()[keyIndices[0]];
                var keyField = keyColumn.getField();

                var builder = new PipelineBuilder(report.getStats());
                builder.setTap(studioTapFactory.createTap(taskExecutionInfo, allocator));
                builder.getTap().setBatchLimit(BATCH_SIZE.get(indexSettings, nodeSettings));
                // Chain: tap, progress, encoding operators, optional byte-array conversion, hash
                // partitioning, partition exchange, report, sink.
                var progressOperator = new ProgressOperator(report);

                builder.addOperator(progressOperator);

                var encodingOperators = encodingOperators(keyIndices, studioTapFactory.getSchema());
                encodingOperators
                    .forEach(op -> op.ifPresent(builder::addOperator));

                byteArrayOperator(keyIndices[0], studioTapFactory.getSchema())
                    .ifPresent(builder::addOperator);

                // Partition count equals the number of resolved target nodes; the exchange gets
                // the same ids, sorted by resolveTargetNodes.
                var hashPartitioningOperator = new HashPartitioningOperator(keyField, targetNodeIds.length);
                builder.addOperator(hashPartitioningOperator);
                var hashPartitionExchangeOperator = new HashPartitionExchangeOperator(taskExecutionInfo, keyField, targetNodeIds);
                builder.addOperator(hashPartitionExchangeOperator);
                var reporter = new ReportOperator(report);
                builder.addOperator(reporter);
                builder.setSink(hashPartitioningSender);
                return builder.build();
            }

            @Override
            public Sink getSink() {
                return hashPartitioningSender;
            }
        };
    }

    /**
     * Uses a BroadcastSink, which takes no node count; target nodes are resolved only inside
     * buildPipeline, so a missing node id list fails on each build rather than when the plan is
     * created.
     */
    private static PipelinePlan createBroadcast(TaskContext taskContext, TransferInfo taskExecutionInfo, FederateTask<CancellableShardTaskContext>.Listener listener, TaskSettings taskSettings, BufferAllocator allocator, boolean shouldHashKey) {
        var indexSettings = taskContext.clusterService.state().metadata().settings();
        var nodeSettings = taskContext.clusterService.getSettings();

        var jobAllocator = taskContext.bufferAllocatorService.forJob(taskExecutionInfo.getJobId()).getAllocator();
        var broadcastSender = new BroadcastSink(
            listener,
            taskContext.dataUploadService,
            jobAllocator, taskContext.threadPool,
            (int) MAX_PACKET_SIZE.get(indexSettings, nodeSettings));

        return new PipelinePlan() {
            @Override
            public Tap buildPipeline(TapFactory studioTapFactory, ProjectReport.WorkerReport report) {
                // Any number of key columns is accepted here; a single key is asserted only when
                // the byte-array step may be added.
                var keyIndices = studioTapFactory.getSchema().getKeyOffsets();

                var builder = new PipelineBuilder(report.getStats());
                builder.setTap(studioTapFactory.createTap(taskExecutionInfo, allocator));
                builder.getTap().setBatchLimit(BATCH_SIZE.get(indexSettings, nodeSettings));
                // Chain: tap, progress, encoding operators, optional byte-array conversion,
                // rowset-to-data-output, report, sink.
                var progressOperator = new ProgressOperator(report);

                builder.addOperator(progressOperator);

                var encodingOperators = encodingOperators(keyIndices, studioTapFactory.getSchema());
                encodingOperators
                    .forEach(op -> op.ifPresent(builder::addOperator));

                if (shouldHashKey) {
                    assert keyIndices.length == 1;
                    // Yields an operator only for a binary key column, so other key types get no
                    // conversion step.
                    var hashKeyOperator = byteArrayOperator(keyIndices[0], studioTapFactory.getSchema());
                    hashKeyOperator.ifPresent(builder::addOperator);
                }

                // Node ids are resolved and sorted again at every build, so they follow the
                // cluster state at that time.
                var rowsetToDataOutputOperator = new RowsetToDataOutputOperator(taskExecutionInfo, resolveTargetNodes(taskSettings, taskContext));
                builder.addOperator(rowsetToDataOutputOperator);
                var reporter = new ReportOperator(report);
                builder.addOperator(reporter);
                builder.setSink(broadcastSender);
                return builder.build();
            }

            @Override
            public Sink getSink() {
                return broadcastSender;
            }
        };
    }

    /**
     * Returns one entry per key index, in key order, so its size always equals keyIndices.length;
     * an empty entry means no id encoding step for that key.
     */
    private static List<Optional<Operator2>> encodingOperators(int[] keyIndices, TapSchema tapSchema) {
        // There is one encoding operator by key field
        final var encodingOperators = new ArrayList<Optional<Operator2>>(keyIndices.length);

        for (var keyIndex : keyIndices) {
            var keyColumn = tapSchema.getFields()[keyIndex];
            final var keyField = keyColumn.getField();

            // Do the tap fields has to be encoded/decoded?
            FieldSettings.IdFieldEncoding idFieldEncoding = (FieldSettings.IdFieldEncoding) tapSchema.getFieldInfo(keyIndex).getMapping()
                .getSettings().getIdFieldEncoding().orElse(FieldSettings.IdFieldEncoding.NONE);
            var encodingOp = encodingOperator(idFieldEncoding, keyField);

            encodingOperators.add(encodingOp);
        }

        return encodingOperators;
    }

    /**
     * ENCODE and DECODE map to their operators; every other constant, NONE included, yields an
     * empty Optional.
     */
    private static Optional<Operator2> encodingOperator(FieldSettings.IdFieldEncoding idFieldEncoding, Field keyField) {
        switch(idFieldEncoding) {
            case ENCODE: return Optional.of(new IdEncodingOperator(keyField));
            case DECODE: return Optional.of(new IdDecodingOperator(keyField));
            default: return Optional.empty();
        }
    }

    /**
     * Returns a ByteArrayOperator only when the key field's Arrow type maps to VectorType.BINARY;
     * any other type yields empty.
     */
    private static Optional<ByteArrayOperator> byteArrayOperator(int keyIndex, TapSchema tapSchema) {
        var keyColumn = tapSchema.getFields()[keyIndex];
        var keyField = keyColumn.getField();

        final VectorType vectorType = VectorType.fromArrowType(keyField.getType());
        if (vectorType == VectorType.BINARY)
            return Optional.of(new ByteArrayOperator(keyField));

        return Optional.empty();
    }

    /**
     * Counts distinct index names: targets a/0, a/1 and b/0 give 2, so the single-index flag is
     * false.
     */
    private static long countDistinctShards(Collection<ShardTargets.ShardTarget> targetShards) {
        return targetShards.stream()
            .map(ShardTargets.ShardTarget::getIndex)
            .distinct()
            .count();
    }

    /**
     * Throws IllegalStateException when the settings carry no node ids. The cluster's node list
     * resolves the ids, and the result is sorted in place, so the same set of nodes yields the
     * same array order.
     */
    private static String[] resolveTargetNodes(TaskSettings settings, TaskContext taskContext) {
        var targetNodeIds = settings.getNodeIds().orElseThrow(() -> new IllegalStateException("Target nodes are missing"));
        targetNodeIds = taskContext.clusterService.state().nodes().resolveNodes(targetNodeIds);
        Arrays.sort(targetNodeIds);
        return targetNodeIds;
    }

    /**
     * Throws IllegalStateException when the settings carry no shard targets.
     */
    private static Collection<ShardTargets.ShardTarget> getTargetShards(TaskSettings settings) {
        return settings.getShardTargets().orElseThrow(() -> new IllegalStateException("Target shards are missing"));
    }

}
