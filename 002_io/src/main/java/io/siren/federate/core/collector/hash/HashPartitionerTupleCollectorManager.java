/*
 * Acts as the shared sink for the hash-partitioned collectors of one job source. It creates the
 * per-producer collectors and regroups the partition writers they hand back by target node and
 * partition before uploading. collect is synchronized and routes each incoming writer to a
 * per-node collector, keyed by the writer's first target node. That collector merges writers with
 * the same partition path into one MERGED writer, and uploads all of its partitions together once
 * its tuple count reaches the batch size. flushPending uploads every node's remainder, flush
 * delegates to the inherited uploadPending, and close discards unsent merges before closing the
 * uploader. The tuple and byte totals are atomics, updated for each collected writer before it is
 * merged.
 */
package io.siren.federate.core.collector.hash;

import com.carrotsearch.hppc.ObjectObjectScatterMap;
import com.carrotsearch.hppc.cursors.ObjectCursor;
import com.google.common.base.Throwables;

import io.siren.federate.core.data.tuple.TupleSchema;
import io.siren.federate.core.data.tuple.collector.CollectorFactory;
import io.siren.federate.core.data.tuple.collector.DataUploader;
import io.siren.federate.core.data.tuple.collector.TupleCollector;
import io.siren.federate.core.data.tuple.collector.TupleCollectorManager;
import io.siren.federate.core.data.tuple.collector.Uploader;
import io.siren.federate.core.data.DataId;
import io.siren.federate.core.upload.DataUploadService;
import io.siren.federate.core.task2.FederateTask;
import io.siren.federate.core.memory.ManagedBufferManager;
import io.siren.federate.core.merge.TupleOutput;
import io.siren.federate.core.merge.TupleWriter;
import io.siren.federate.core.vector.write.PayloadKind;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HashPartitionerTupleCollectorManager extends TupleCollectorManager implements CollectorFactory {

    private static final Logger logger = LoggerFactory.getLogger(HashPartitionerTupleCollectorManager.class);

    private final Uploader uploader;

    private final AtomicInteger tupleCount;

    private final AtomicLong byteCount;

    private String[] targetNodes;

    /**
     * Keyed by node id; an entry is created on the first writer for that node and lives until
     * close releases the map.
     */
    private final ObjectObjectScatterMap<String, NodeCollector> nodeCollectors;

    /**
     * Collectors read this both at construction, to size their partition arrays, and on every new
     * partition writer, to pick its node and path.
     */
    private int partitionsPerNode = DEFAULT_PARTITIONS_PER_NODE;

    public static final int DEFAULT_PARTITIONS_PER_NODE = 32;

    private static final String KEY = "siren.io.tuple.collector.hash.partitions_per_node";

    public static final Setting<Integer> PARTITIONS_PER_NODE_SETTING = new Setting<>(KEY, s -> Integer.toString(DEFAULT_PARTITIONS_PER_NODE),
            s -> {
                int value = Setting.parseInt(s, 1, KEY);
                // Accepts 1, 2, 4, 32 and so on; 48 has two bits set and is rejected, and values
                // below 1 fail parseInt's minimum of 1.
                if (Integer.bitCount(value) != 1) { // check that only one bit is set
                    throw new IllegalArgumentException(String.format("Failed to parse value [%s] for setting [%s] must be a power of 2", s, KEY));
                }
                return value;
            }, Setting.Property.NodeScope, Setting.Property.Dynamic);

    public HashPartitionerTupleCollectorManager(String jobId, DataId dataId, String sourceId, Integer packetSize,
            TupleSchema tupleSchema, FederateTask.TaskListener taskListener, DataUploadService dataUploadService,
            ThreadPool threadPool, ManagedBufferManager bufferManager) {
        super(jobId, dataId, sourceId, packetSize, tupleSchema, taskListener, dataUploadService, threadPool, bufferManager);
        this.uploader = new DataUploader(taskListener, dataUploadService);
        setUploader(uploader);
        tupleCount = new AtomicInteger(0);
        byteCount = new AtomicLong(0);
        nodeCollectors = new ObjectObjectScatterMap<>();
    }

    @Override
    public void setTargetNodes(String[] targetNodes) {
        this.targetNodes = targetNodes;
        // The uploader is given the node count along with the node list.
        this.uploader.setNodeCount(targetNodes.length);
    }

    @Override
    public String[] getTargetNodes() {
        return targetNodes;
    }

    public void setPartitionsPerNode(Integer nPartitions) {
        this.partitionsPerNode = nPartitions;
    }

    public int getPartitionsPerNode() {
        return partitionsPerNode;
    }

    @Override
    public void applySettings(Settings settings) {

    }

    public HashPartitionerTupleCollector createAppender() {
        return new HashPartitionerTupleCollector(this);
    }

    @Override
    public synchronized void collect(TupleOutput... outputs) {
        for (TupleOutput output: outputs) {
            // Each partitioned writer from the hash collector is addressed to a single node, so
            // only the first entry is used.
            final String targetNode = output.getTargetNodes()[0];
            tupleCount.addAndGet(output.getNumTuples());
            byteCount.addAndGet(output.getSize());
            // A negative index from hppc's indexOf marks an absent key and encodes the slot that
            // indexInsert expects; the slot is looked up again after insertion because the table
            // may have been resized.
            int nodeIndex = nodeCollectors.indexOf(targetNode);
            if (nodeIndex < 0) {
                nodeCollectors.indexInsert(nodeIndex, targetNode, new NodeCollector(targetNode));
                nodeIndex = nodeCollectors.indexOf(targetNode);
            }
            final NodeCollector nodeOutputs = nodeCollectors.indexGet(nodeIndex);
            nodeOutputs.append(output);
            // Flushing is per node, so one busy node uploads without waiting for the others; the
            // check follows each merge, so an upload can exceed batchSize by one writer's tuples.
            if (nodeOutputs.getTupleCount() >= batchSize) {
                nodeOutputs.flush();
            }
        }
    }

    @Override
    public int getTupleCount() {
        return tupleCount.get();
    }

    @Override
    public long getByteCount() {
        return byteCount.get();
    }

    @Override
    public void flush() {
        uploadPending();
    }

    @Override
    public void flushPending() {
        // Every node's merged partitions are uploaded, even those below batchSize; a node with
        // nothing buffered is skipped inside flush.
        nodeCollectors.iterator().forEachRemaining(nodeCollector -> nodeCollector.value.flush());
    }

    @Override
    public void close() {
        try {
            Throwable throwable = null;
            // All node collectors are aborted even if one throws, and the map is released before
            // the first failure is rethrown with the others suppressed; the finally closes the
            // uploader in every case.
            for (ObjectCursor<NodeCollector> nodeOutputs : nodeCollectors.values()) {
                try {
                    nodeOutputs.value.abort();
                } catch (Throwable t) {
                    if (throwable == null) {
                        throwable = t;
                    } else {
                        throwable.addSuppressed(t);
                    }
                }
            }
            nodeCollectors.release();
            if (throwable != null) {
                throw Throwables.propagate(throwable);
            }
        } finally {
            this.uploader.close();
        }

    }

    @Override
    public TupleCollector newCollector() {
        return createAppender();
    }

    private class NodeCollector {

        /**
         * Keyed by the partition path string, so writers from different producers for the same
         * partition merge into one writer per node and partition.
         */
        private final ObjectObjectScatterMap<String, TupleWriter> partitionOutputs = new ObjectObjectScatterMap<>();

        private int tupleCount;

        private final String nodeId;

        NodeCollector(String targetNode) {
            this.nodeId = targetNode;
        }

        private void append(TupleOutput output) {
            // Only the first path element names the partition, matching the single-element path
            // the hash collector sets.
            final String partitionId = output.getPath().get(0);
            int partitionIndex = partitionOutputs.indexOf(partitionId);
            if (partitionIndex < 0) {
                final TupleWriter o = new TupleWriter(jobId, sourceId, output.getPath(), packetSize, new String[] { nodeId });
                // The merged writer takes the manager's schema and the first output's codec, and
                // keeps the original path so the receiving node sees the same partition.
                o.open(getTupleSchema(), output.getTupleCodec(), PayloadKind.MERGED, 0, getBufferManager());
                partitionOutputs.indexInsert(partitionIndex, partitionId, o);
                partitionIndex = partitionOutputs.indexOf(partitionId);
            }
            partitionOutputs.indexGet(partitionIndex).append((TupleWriter) output);
            tupleCount += output.getNumTuples();
        }

        private int getTupleCount() {
            return tupleCount;
        }

        private void flush() {
            if (!partitionOutputs.isEmpty()) {
                logger.debug("Uploading {} packets to node {} for a total size of {} tuples", partitionOutputs.size(), nodeId, tupleCount);
                List<TupleOutput> list = new ArrayList<>();
                partitionOutputs.iterator().forEachRemaining(partition -> { list.add(partition.value); });
                // All partition writers for the node go in one upload call; clearing the map
                // afterwards drops this collector's references, so the next append opens new
                // writers.
                uploader.upload(list);
                partitionOutputs.clear();
                tupleCount = 0;
            }
        }

        private void abort() {
            Throwable throwable = null;
            // Every writer is logged and discarded even if an earlier discard throws; the first
            // failure is rethrown at the end with later ones suppressed.
            for (ObjectCursor<TupleWriter> curson : partitionOutputs.values()) {
                TupleWriter output = curson.value;
                logger.debug("[{}][{}][{}] An output in the hash partitioner was not uploaded, likely due to an execution error.",
                         output.getJobId(), output.getSourceId(), output.getDataId());
                try {
                    output.discard();
                } catch (Throwable t) {
                    if (throwable == null) {
                        throwable = t;
                    } else {
                        throwable.addSuppressed(t);
                    }
                }
            }
            if (throwable != null) {
                throw Throwables.propagate(throwable);
            }
        }
    }

}
