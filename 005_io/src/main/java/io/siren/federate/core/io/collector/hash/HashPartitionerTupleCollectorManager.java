/*
 * Receives the writers produced by hash partitioning collectors and uploads them grouped by target
 * node. addPartition runs under the manager's lock: it reads each writer's first target node, adds
 * its rows and bytes to atomic totals, and files the writer in that node's partitioner under the
 * partition id from the writer's path. Once a node's pending bytes reach packetSize, all of that
 * node's writers go to the uploader as one list. cancel flushes every node, and close closes
 * writers never uploaded, releases the map and closes the uploader. setTargetNodes must come
 * before any collector is created, because the upload concurrency and each collector's partition
 * count both come from it.
 */
package io.siren.federate.core.io.collector.hash;

import com.carrotsearch.hppc.ObjectObjectScatterMap;
import com.carrotsearch.hppc.cursors.ObjectCursor;
import com.google.common.base.Throwables;

import io.siren.federate.core.network.DataUploadService;
import io.siren.federate.core.data.DataId;
import io.siren.federate.core.io.memory.BufferManager;
import io.siren.federate.core.io.upload.AbstractCollectorManager;
import io.siren.federate.core.io.upload.DataUploader;
import io.siren.federate.core.io.upload.DefaultDataUploader;
import io.siren.federate.core.io.upload.NodeTupleCollectorManager;
import io.siren.federate.core.io.upload.TupleCollector;
import io.siren.federate.core.io.writer.BatchWriter;
import io.siren.federate.core.planner.elasticsearch.ProjectField;
import io.siren.federate.core.task2.FederateTask;
import io.siren.federate.core.io.upload.SchemaUtils;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.arrow.vector.types.pojo.Schema;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.IOUtils;
import org.elasticsearch.threadpool.ThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HashPartitionerTupleCollectorManager extends AbstractCollectorManager implements NodeTupleCollectorManager {

    private final static Logger logger = LoggerFactory.getLogger(HashPartitionerTupleCollectorManager.class);

    private final DataUploader outputUploader;

    private final AtomicInteger tupleCount;
    private final AtomicLong byteCount;

    private String[] targetNodes;

    /**
     * Holds one partitioner per target node name; each is created on first use in addPartition and
     * kept until close.
     */
    private final ObjectObjectScatterMap<String, NodeHashPartitioner> nodeOutputs;

    /**
     * Read by each collector when it is built and again whenever it maps a partition to a node and
     * a path.
     */
    private int partitionsPerNode = DEFAULT_PARTITIONS_PER_NODE;

    public static final int DEFAULT_PARTITIONS_PER_NODE = 32;
    @Deprecated
    private static final String PARTITIONS_PER_NODE_KEY = "siren.io.tuple.collector.hash.partitions_per_node";
    @Deprecated
    public static final Setting<Integer> PARTITIONS_PER_NODE_SETTING =
            new Setting<>(PARTITIONS_PER_NODE_KEY, s -> Integer.toString(DEFAULT_PARTITIONS_PER_NODE), s -> {
                // Values below 1 are rejected by parseInt, and the bitCount check then requires a
                // power of two, so 64 passes while 48, with two set bits, fails.
                final int value = Setting.parseInt(s, 1, PARTITIONS_PER_NODE_KEY);
                if (Integer.bitCount(value) != 1) {
                    throw new IllegalArgumentException(String.format("Failed to parse value [%s] for setting [%s] must be a power of 2",
                            s, PARTITIONS_PER_NODE_KEY));
                }
                return value;
            }, Setting.Property.NodeScope, Setting.Property.Dynamic, Setting.Property.Deprecated);
    @Deprecated
    public static final String NUMBER_OF_NODES_KEY = "siren.io.tuple.collector.hash.number_of_nodes";
    @Deprecated
    public static final Setting<Integer> NUMBER_OF_NODES_SETTING =
            new Setting<>(NUMBER_OF_NODES_KEY, (s) -> "-1", (s) -> {
                // The literal "-1" is passed through unchanged, and the error message below
                // describes it as meaning all data nodes; any other value is parsed with a minimum
                // of 1.
                if (s.equals("-1")) {
                    return -1;
                } else {
                    int value = Setting.parseInt(s, 1, NUMBER_OF_NODES_KEY);
                    if (value == 0) {
                        throw new IllegalArgumentException(String.format("Invalid value [%s] for setting [%s]: must be equal either to -1 (for all data nodes), or to a positive non-zero integer", s, NUMBER_OF_NODES_KEY));
                    } else {
                        return value;
                    }
                }
            }, Setting.Property.NodeScope, Setting.Property.Dynamic, Setting.Property.Deprecated);

    public HashPartitionerTupleCollectorManager(String jobId, DataId dataId, String sourceId, Integer packetSize,
            Schema schema, FederateTask.TaskListener taskListener, DataUploadService dataUploadService,
            ThreadPool threadPool, BufferManager bufferManager) {
        super(jobId, dataId, sourceId, packetSize, schema, taskListener, dataUploadService, threadPool, bufferManager);

        outputUploader = new DefaultDataUploader(taskListener, dataUploadService, threadPool);
        addCancelListener(outputUploader);

        tupleCount = new AtomicInteger(0);
        byteCount = new AtomicLong(0);

        nodeOutputs = new ObjectObjectScatterMap<>();
    }

    public HashPartitionerTupleCollectorManager(String jobId, DataId dataId, String sourceId, Integer packetSize,
                                       ProjectField[] fields, FederateTask.TaskListener taskListener, DataUploadService dataUploadService, ThreadPool threadPool, BufferManager bufferManager) {
        this(jobId, dataId, sourceId, packetSize, SchemaUtils.buildSchema(HashPartitionerTupleCollectorManager.class, fields), taskListener, dataUploadService, threadPool, bufferManager);
    }

    @Override
    public void setTargetNodes(String[] targetNodes) {
        this.targetNodes = targetNodes;
        // Allows one concurrent upload per target node; a null array fails here with a
        // NullPointerException.
        outputUploader.setMaxConcurrentUploads(targetNodes.length);
    }

    @Override
    public String[] getTargetNodes() {
        return targetNodes;
    }

    public void setPartitionsPerNode(Integer nPartitions) {
        partitionsPerNode = nPartitions;
    }

    int getPartitionsPerNode() {
        return partitionsPerNode;
    }

    @Override
    public void configure(Settings settings) {
    }

    public HashPartitionerTupleCollector createCollector() {
        return new HashPartitionerTupleCollector(this);
    }

    /**
     * Locking across the whole array keeps one collector's writers together; the nested
     * synchronized addPartition re-enters the same monitor.
     */
    @Override
    public synchronized void addPartitions(final BatchWriter[] outputs) {
        for (final BatchWriter output : outputs) {
            addPartition(output);
        }
    }

    @Override
    public synchronized void addPartition(final BatchWriter output) {
        // Writers from the hash collector carry a single target node, so the first entry names the
        // node.
        final String targetNode = output.getTargetNodes()[0];

        // These totals count every writer received, whether or not it has been uploaded yet.
        tupleCount.addAndGet(output.getRowCount());
        byteCount.addAndGet(output.bytesWritten());

        int nodeIndex = nodeOutputs.indexOf(targetNode);
        // A negative index from indexOf marks the key as absent and tells indexInsert where to
        // place it; the lookup is then repeated to get the index of the new entry.
        if (nodeIndex < 0) {
            nodeOutputs.indexInsert(nodeIndex, targetNode, new NodeHashPartitioner(targetNode));
            nodeIndex = nodeOutputs.indexOf(targetNode);
        }

        final NodeHashPartitioner nodePartitioner = nodeOutputs.indexGet(nodeIndex);
        nodePartitioner.addOutput(output);

        // The threshold applies per node, so writers for other nodes keep accumulating on their
        // own.
        if (nodePartitioner.getByteCount() >= packetSize) {
            nodePartitioner.flushToUploader();
        }
    }

    @Override
    public int getPartitionCount() {
        return tupleCount.get();
    }

    @Override
    public long getBytesUploaded() {
        return byteCount.get();
    }

    @Override
    public void start() {
        notifyCancelListeners();
    }

    @Override
    public synchronized void cancel() {
        // Sends every node's pending writers to the uploader; flushToUploader skips nodes with
        // nothing pending.
        nodeOutputs.iterator().forEachRemaining(nodeCollector -> nodeCollector.value.flushToUploader());
    }

    @Override
    public void close() {
        try {
            // Closes each node partitioner, which logs and closes writers not yet uploaded; an
            // IOException is rewrapped as an ElasticsearchException.
            IOUtils.close(nodeOutputs.values().toArray(NodeHashPartitioner.class));
        } catch(IOException e) {
            throw new ElasticsearchException("Failed to close collectors", e);
        } finally {
            // The nested finally blocks make sure the uploader is closed even if closing the
            // partitioners or releasing the map throws.
            try {
                nodeOutputs.release();
            } finally {
                outputUploader.close();
            }
        }
    }

    @Override
    public TupleCollector getTupleCollector() {
        return createCollector();
    }

    /**
     * Holds one node's pending writers grouped by partition id, with a running byte total that the
     * manager compares with packetSize.
     */
    private class NodeHashPartitioner implements Closeable {

        private final ObjectObjectScatterMap<String, List<BatchWriter>> partitionOutputs = new ObjectObjectScatterMap<>();
        private long byteCount;

        private final String targetNode;

        NodeHashPartitioner(final String targetNode) {
            this.targetNode = Objects.requireNonNull(targetNode);
        }

        private void addOutput(final BatchWriter output) {
            // The partition id is the first path element, which the hash collector sets to the
            // writer's index within its node.
            final String partitionId = output.getPath().get(0);
            int partitionIndex = partitionOutputs.indexOf(partitionId);
            if (partitionIndex < 0) {
                partitionOutputs.indexInsert(partitionIndex, partitionId, new ArrayList<>());
                partitionIndex = partitionOutputs.indexOf(partitionId);
            }

            partitionOutputs.indexGet(partitionIndex).add(output);
            byteCount += output.bytesWritten();
        }

        private long getByteCount() {
            return byteCount;
        }

        private void flushToUploader() {
            // An empty map means there is nothing to upload; the log line reports the number of
            // partitions and the byte total.
            if (!partitionOutputs.isEmpty()) {
                logger.debug("[{}] Uploading {} packets to node {} for a total size in bytes of {} tuples",
                        getJobId(), partitionOutputs.size(), targetNode, byteCount);

                final List<BatchWriter> list = new ArrayList<>();
                // All partitions' writers are merged into one list, so a node flush is a single
                // upload call.
                partitionOutputs.iterator().forEachRemaining(partition -> list.addAll(partition.value));

                outputUploader.upload(list);
                // Clearing after the upload means close later finds only writers that were never
                // flushed.
                partitionOutputs.clear();
                byteCount = 0;
            }
        }

        @Override
        public void close() {
            Throwable throwable = null;
            // Every writer gets a close attempt; the first failure is kept and later ones are
            // attached to it as suppressed.
            for (ObjectCursor<List<BatchWriter>> cursor : partitionOutputs.values()) {
                for (final BatchWriter output : cursor.value) {
                    logger.debug("[{}][{}][{}] An output in the hash partitioner was not uploaded, " +
                            "likely due to an execution error.", output.getJobId(),
                            output.getSourceId(), output.getDataId());
                    try {
                        output.close();
                    } catch (Throwable t) {
                        if (throwable == null) {
                            throwable = t;
                        } else {
                            throwable.addSuppressed(t);
                        }
                    }
                }
            }
            // Entries are removed whether or not a close failed, and the collected failure is then
            // rethrown unchecked.
            partitionOutputs.clear();
            if (throwable != null) {
                throw Throwables.propagate(throwable);
            }
        }
    }
}
