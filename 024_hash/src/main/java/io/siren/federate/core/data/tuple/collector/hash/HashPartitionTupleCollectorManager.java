/*
 * Receives filled outputs from the collectors it creates, groups them by their first target node,
 * and uploads a node's group once its accumulated tuple count reaches packetSize. addOutputs is
 * synchronized and the totals are atomic, so several collectors can share one manager.
 * setTargetNodes has to be called before createCollector, because the collector reads the node
 * array and partitionsPerNode in its constructor. flushAll uploads every remaining group whatever
 * its size. close discards outputs that were never uploaded and always closes the uploader.
 */
package io.siren.federate.core.data.tuple.collector.hash;

import com.carrotsearch.hppc.ObjectObjectScatterMap;
import com.carrotsearch.hppc.cursors.ObjectObjectCursor;
import com.google.common.base.Throwables;

import io.siren.federate.core.data.buffer.BufferManager;
import io.siren.federate.core.data.id.DataId;
import io.siren.federate.core.data.tuple.TupleSchema;
import io.siren.federate.core.data.tuple.collector.Collector;
import io.siren.federate.core.data.tuple.collector.DataUploader;
import io.siren.federate.core.data.tuple.collector.OutputUploader;
import io.siren.federate.core.data.tuple.collector.TargetNodeAware;
import io.siren.federate.core.data.tuple.collector.TupleCollectorManager;
import io.siren.federate.core.data.tuple.output.Output;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.upload.DataUploadService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HashPartitionTupleCollectorManager extends TupleCollectorManager implements TargetNodeAware {

    private final static Logger LOG = LoggerFactory.getLogger(HashPartitionTupleCollectorManager.class);
    private final OutputUploader uploader;
    private final AtomicInteger tupleCount;
    private final AtomicLong byteCount;
    /**
     * Stays null until setTargetNodes is called.
     */
    private String[] targetNodes;

    private final ObjectObjectScatterMap<String, NodeOutputs> outputsByNode;
    private int partitionsPerNode = DEFAULT_PARTITIONS_PER_NODE;

    public static final int DEFAULT_PARTITIONS_PER_NODE = 32;

    private static final String PARTITIONS_PER_NODE_KEY = "siren.io.tuple.collector.hash.partitions_per_node";

    /**
     * Defaults to 32 and parses with a minimum of 1. A value passes only if exactly one bit is
     * set: 32 (100000) is accepted, while 48 (110000) is rejected.
     */
    public static final Setting<Integer> PARTITIONS_PER_NODE_SETTING = new Setting<>(PARTITIONS_PER_NODE_KEY,
            (Function<Settings, String>) s -> Integer.toString(DEFAULT_PARTITIONS_PER_NODE),
            (s) -> {
                int value = Setting.parseInt(s, 1, PARTITIONS_PER_NODE_KEY);
                if(Integer.bitCount(value) != 1) {
                    throw new IllegalArgumentException(
                            String.format("Failed to parse value [%s] for setting [%s] must be a power of 2", s, PARTITIONS_PER_NODE_KEY));
                }
                return value;
            }, Setting.Property.NodeScope, Setting.Property.Dynamic);


    public HashPartitionTupleCollectorManager(String jobId, DataId dataId, String sourceId, Integer packetSize, TupleSchema schema,
                                              TaskContext.TaskListener listener, DataUploadService dataUploadService,
                                              ThreadPool threadPool, BufferManager bufferManager) {
        super(jobId, dataId, sourceId, packetSize, schema, listener, dataUploadService, threadPool, bufferManager);
        // The uploader is kept here as well as handed to the base class, so it can be given the
        // node count and closed on close.
        this.uploader = new DataUploader(listener, dataUploadService);
        this.setUploader(this.uploader);
        this.tupleCount = new AtomicInteger(0);
        this.byteCount = new AtomicLong(0);
        this.outputsByNode = new ObjectObjectScatterMap<>();
    }

    @Override
    public void setTargetNodes(String[] targetNodes) {
        this.targetNodes = targetNodes;
        // The uploader is given the number of target nodes taken from the new array.
        uploader.setTargetNodeCount(targetNodes.length);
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
    public void updateSettings(Settings settings) {
    }

    public HashPartitionTupleCollector createHashCollector() {
        return new HashPartitionTupleCollector(this);
    }

    @Override
    public synchronized void addOutputs(Output ... outputs) {

        for(Output o: outputs) {
            // Grouping uses only the first target node. The collectors build each output with
            // exactly one node.
            final String targetNode = o.getTargetNodes()[0];
            tupleCount.addAndGet(o.getTupleCount());
            byteCount.addAndGet(o.getByteCount());
            // group the outputs by target node
            int nodeIndex = outputsByNode.indexOf(targetNode);
            if (nodeIndex < 0) {
                outputsByNode.indexInsert(nodeIndex, targetNode, new NodeOutputs());
                nodeIndex = outputsByNode.indexOf(targetNode);
            }
            NodeOutputs nodeOutputs = outputsByNode.indexGet(nodeIndex);
            nodeOutputs.add(o);
            // The threshold applies to the node's accumulated tuples, not to one output. For
            // example, with packetSize 65536 and 512-tuple batches, a node's group is uploaded
            // after 128 outputs.
            if (nodeOutputs.getTupleCount() >= packetSize) {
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
        // Delegates to the base class's flushPending. The per-node groups are left to flushAll.
        flushPending();
    }

    @Override
    public void flushAll() {
        // Each node group uploads whatever it holds, and empty groups do nothing.
        outputsByNode.iterator().forEachRemaining(nodeCollector -> nodeCollector.value.flush());
    }

    @Override
    public void close() {
        try {
            final ObjectObjectScatterMap<String, NodeOutputs> outputsByNode = this.outputsByNode;
            Throwable throwable = null;
            // Every node's leftover outputs are discarded even if one node fails. The first
            // failure is kept and later ones are attached as suppressed.
            for (ObjectObjectCursor<String, NodeOutputs> cursor: outputsByNode) {
                final NodeOutputs nodeOutputs = cursor.value;
                try {
                    nodeOutputs.closeOutputs();
                } catch (Throwable t) {
                    if (throwable == null) {
                        throwable = t;
                    } else {
                        throwable.addSuppressed(t);
                    }
                }
            }
            // Releases the map's internal buffers before any failure is rethrown.
            outputsByNode.release();
            if(throwable != null) {
                throw Throwables.propagate(throwable);
            }
        } finally {
            // Runs in finally, so the uploader is closed even when discarding fails.
            this.uploader.close();
        }
    }

    @Override
    public Collector createCollector() {
        return this.createHashCollector();
    }

    /**
     * Pending outputs for one target node, with their summed tuple count. Instances are only
     * touched through the synchronized addOutputs or the manager's flush and close paths.
     */
    private class NodeOutputs {

        List<Output> outputs = new ArrayList<>();
        int tupleCount;
        String targetNode;

        private void add(Output output) {
            outputs.add(output);
            tupleCount += output.getTupleCount();
            // Overwritten on each add. All outputs in a group share this node, and the value is
            // only used for logging.
            targetNode = output.getTargetNodes()[0];
        }

        private int getTupleCount() {
            return tupleCount;
        }

        private void flush() {
            if(!outputs.isEmpty()) {
                LOG.debug("Uploading {} packets to node {} for a total size of {} tuples", outputs.size(), targetNode, tupleCount);
                // The uploader receives a copy because the list is cleared straight after. The
                // count is reset so the packetSize check starts again from zero.
                uploader.upload(new ArrayList<>(outputs));
                outputs.clear();
                tupleCount = 0;
            }
        }

        /**
         * Discards every pending output, continuing past failures and rethrowing the first one
         * unchecked with the others suppressed.
         */
        private void closeOutputs() {
            Throwable throwable = null;
            for(Output o: outputs) {
                LOG.debug("[{}][{}][{}] An output in the hash partitioner was not uploaded, likely due to an execution error.", o.getJobId(), o.getDataId(), o.getSourceId());
                try {
                    o.discard();
                } catch (Throwable e) {
                    if(throwable == null) {
                        throwable = e;
                    } else {
                        throwable.addSuppressed(e);
                    }
                }
            }
            if(throwable != null) {
                throw Throwables.propagate(throwable);
            }
        }
    }

}
