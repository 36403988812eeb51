/*
 * Groups finished batch writers by target shard and uploads them in batches to the node that holds
 * each shard. setSearchShards must run first: it maps each shard key (the decimal string of the
 * shard id's hash code) to the node of that shard's first routing, and each ShardBuffer looks up
 * its node from that map when it is created. SegmentPartitioner instances, obtained through
 * getTupleCollector, fill writers and pass them to addPartition or addPartitions. Those methods
 * file the writers in a per-shard ShardBuffer and flush it through the shared DefaultDataUploader
 * once its byte count passes packetSize. close closes any writers that were never uploaded, then
 * the uploader.
 */
package io.siren.federate.core.io.partition;

import com.carrotsearch.hppc.ObjectObjectScatterMap;
import com.carrotsearch.hppc.cursors.ObjectCursor;
import com.carrotsearch.hppc.cursors.ObjectObjectCursor;
import com.google.common.base.Throwables;

import io.siren.federate.core.network.DataUploadService;
import io.siren.federate.core.data.DataId;
import io.siren.federate.core.io.memory.BufferManager;
import io.siren.federate.core.io.upload.AbstractCollectorManager;
import io.siren.federate.core.io.upload.DefaultDataUploader;
import io.siren.federate.core.io.upload.SchemaUtils;
import io.siren.federate.core.io.upload.ShardTupleCollectorManager;
import io.siren.federate.core.io.upload.TupleCollector;
import io.siren.federate.core.io.writer.BatchWriter;
import io.siren.federate.core.io.writer.VectorBatchWriter;
import io.siren.federate.core.planner.elasticsearch.ProjectField;
import io.siren.federate.core.task2.FederateTask;

import java.io.Closeable;
import java.io.Flushable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.arrow.vector.types.pojo.Schema;
import org.elasticsearch.cluster.routing.GroupShardsIterator;
import org.elasticsearch.cluster.routing.ShardIterator;
import org.elasticsearch.cluster.routing.ShardRouting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.shard.ShardNotFoundException;
import org.elasticsearch.threadpool.ThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements Hash Partitioning by collecting output batch writers and uploading them to the shard they correspond
 * to.
 */
public class HashPartitioner extends AbstractCollectorManager implements ShardTupleCollectorManager {

    private static final Logger LOG = LoggerFactory.getLogger(HashPartitioner.class);

    /**
     * Shared by every ShardBuffer for their uploads; registered as a cancel listener in the
     * constructor and closed last in close, even when closing a buffer fails.
     */
    private final DefaultDataUploader uploader;

    /**
     * Sum of the row counts of every writer passed to addPartition or addPartitions. It is atomic
     * because the getters read it without the lock that the add methods hold.
     */
    private final AtomicInteger totalRowCount;

    private final AtomicLong totalByteCount;

    /**
     * Kept only to be returned by getSearchShards; null until setSearchShards is called.
     */
    private GroupShardsIterator<ShardIterator> targetShards;

    // Map of shardHashes to node ID
    private final Map<String, String> shardToNode = new HashMap<>();
    /**
     * Per-shard buffers keyed by the same strings as shardToNode and created lazily by
     * getOrCreateBuffer. The map is not thread-safe, so the add methods reach it only under this
     * object's lock.
     */
    private final ObjectObjectScatterMap<String, ShardBuffer> buffersByShard;

    public HashPartitioner(
            final String jobId,
            final DataId dataId,
            final String sourceId,
            final Integer packetSize,
            final Schema schema,
            final FederateTask.TaskListener taskListener,
            final DataUploadService dataUploadService,
            final ThreadPool threadPool,
            final BufferManager manager) {
        super(jobId, dataId, sourceId, packetSize, schema, taskListener, dataUploadService, threadPool, manager);
        this.uploader = new DefaultDataUploader(taskListener, dataUploadService, threadPool);
        addCancelListener(this.uploader);
        this.totalRowCount = new AtomicInteger(0);
        this.totalByteCount = new AtomicLong(0);
        this.buffersByShard = new ObjectObjectScatterMap<>();
    }

    public HashPartitioner(
            final String jobId,
            final DataId dataId,
            final String sourceId,
            final Integer packetSize,
            final ProjectField[] fields,
            final FederateTask.TaskListener taskListener,
            final DataUploadService dataUploadService,
            final ThreadPool threadPool,
            final BufferManager manager) {
        this(jobId, dataId, sourceId, packetSize,
                SchemaUtils.buildSchema(HashPartitioner.class, fields),
                taskListener,
                dataUploadService, threadPool, manager);
    }

    @Override
    public void setSearchShards(final GroupShardsIterator<ShardIterator> targetShards) {
        this.targetShards = targetShards;
        // Clearing first makes a repeated call replace the previous mapping rather than merge with
        // it.
        shardToNode.clear();
        // Only the first routing of each shard iterator is used, so every shard is sent to exactly
        // one node. A shard with no routing fails the whole call with ShardNotFoundException.
        for (ShardIterator shardIterator : targetShards) {
            final ShardRouting shard = shardIterator.nextOrNull();
            if (shard == null) {
                throw new ShardNotFoundException(shardIterator.shardId());
            }
            // The key is the decimal string of ShardId.hashCode(). Writers must carry this same
            // string as element 0 of their tuple collector, or ShardBuffer finds no node for them.
            final String prevNodeId = shardToNode.put(Integer.toString(shardIterator.shardId().hashCode()),
                    shard.currentNodeId());
            assert prevNodeId == null : String.format("Shard %s is already associated with the node %s," +
                            " but an attempt to replace with %s was made", shard.shardId(), prevNodeId,
                    shard.currentNodeId());
        }
        // Upload concurrency equals the number of distinct nodes: for example, five shards spread
        // over two nodes allow two concurrent uploads.
        uploader.setMaxConcurrentUploads((int) shardToNode.values().stream().distinct().count());
    }

    @Override
    public GroupShardsIterator<ShardIterator> getSearchShards() {
        return targetShards;
    }

    @Override
    public void configure(Settings settings) {
    }

    /**
     * Gets a new collector to use for partitioning.
     */
    public SegmentPartitioner newSegmentCollector() {
        return new SegmentPartitioner(this);
    }

    /**
     * hppc's indexOf returns a negative slot when the key is absent. indexInsert uses that slot to
     * insert, and the key is then looked up again to get the real index that indexGet needs.
     */
    private ShardBuffer getOrCreateBuffer(final String shard) {
        int shardIndex = buffersByShard.indexOf(shard);
        if (shardIndex < 0) {
            buffersByShard.indexInsert(shardIndex, shard, new ShardBuffer(shard));
            shardIndex = buffersByShard.indexOf(shard);
        }
        return buffersByShard.indexGet(shardIndex);
    }

    @Override
    public synchronized void addPartitions(BatchWriter[] outputs) {
        // An empty array is ignored. Otherwise every writer is filed under the shard key of the
        // first one, so callers must pass the writers of a single shard, as
        // SegmentPartitioner.finish does.
        if (outputs.length > 0) {
            final String shard = (String) outputs[0].getTupleCollector().get(0);
            final ShardBuffer shardTupleCollector = getOrCreateBuffer(shard);
            shardTupleCollector.addAll(outputs);

            // The threshold is checked once after the whole array is added, and it triggers only
            // when strictly above packetSize. With packetSize 1000, 600 buffered bytes plus 500
            // new bytes give 1100 and cause an upload, while exactly 1000 does not.
            if (shardTupleCollector.getBufferedBytes() > packetSize) {
                shardTupleCollector.flush();
            }
            // Totals are updated whether or not the buffer was flushed, so they count writers
            // handed in, not bytes already sent.
            for (BatchWriter output : outputs) {
                totalRowCount.addAndGet(output.getRowCount());
                totalByteCount.addAndGet(output.bytesWritten());
            }
        }
    }

    /**
     * Single-writer form of addPartitions, with the same keying, flush rule and totals.
     */
    @Override
    public synchronized void addPartition(BatchWriter output) {
        final String shard = (String) output.getTupleCollector().get(0);
        final ShardBuffer shardTupleCollector = getOrCreateBuffer(shard);

        shardTupleCollector.add(output);

        if (shardTupleCollector.getBufferedBytes() > packetSize) {
            shardTupleCollector.flush();
        }

        totalRowCount.addAndGet(output.getRowCount());
        totalByteCount.addAndGet(output.bytesWritten());
    }

    @Override
    public int getPartitionCount() {
        // Returns the accumulated row count of all writers received, not a number of partitions.
        return totalRowCount.get();
    }

    @Override
    public long getBytesUploaded() {
        return totalByteCount.get();
    }


    @Override
    public void start() {
        notifyCancelListeners();
    }

    @Override
    public void cancel() {
        // Flushes every shard buffer, so writers still held below the packetSize threshold are
        // uploaded; empty buffers return at once.
        buffersByShard.iterator().forEachRemaining(shardCollector -> shardCollector.value.flush());
    }

    @Override
    public void close() {
        try {
            // The first failure is kept and later ones are attached as suppressed, so every buffer
            // is closed even when one of them throws.
            Throwable throwable = null;
            for (Iterator<ObjectObjectCursor<String, ShardBuffer>> iterator =
                 buffersByShard.iterator(); iterator.hasNext(); ) {
                final ObjectObjectCursor<String, ShardBuffer> cursor = iterator.next();
                final ShardBuffer shardTupleCollector = cursor.value;
                try {
                    shardTupleCollector.close();
                } catch (Throwable t) {
                    if (throwable == null) {
                        throwable = t;
                    } else {
                        throwable.addSuppressed(t);
                    }
                }
            }
            buffersByShard.release();
            if (throwable != null) {
                // Throwables.propagate rethrows runtime exceptions and errors unchanged and wraps
                // checked exceptions in a RuntimeException.
                throw Throwables.propagate(throwable);
            }
        } finally {
            uploader.close();
        }
    }


    @Override
    public TupleCollector getTupleCollector() {
        // Each call creates a new SegmentPartitioner bound to this manager, so each caller keeps
        // its own set of open writers.
        return newSegmentCollector();
    }

    /**
     * Used to buffer a single shard in order to reduce the number of upload requests sent to Elasticsearch.
     */
    class ShardBuffer implements Closeable, Flushable {

        /**
         * Writers grouped by segment key, which is element 1 of each writer's tuple collector. The
         * grouping only affects the order of the list built in flush.
         */
        private final ObjectObjectScatterMap<String, List<VectorBatchWriter>> segmentBuffers =
                new ObjectObjectScatterMap<>();
        /**
         * Single-element array holding the shard's node, resolved once at construction and set on
         * every writer added. The assert only runs with assertions enabled; otherwise a shard
         * missing from shardToNode leaves null here.
         */
        private final String[] targetNodes;
        /**
         * Sum of bytesWritten for the writers added since the last flush, compared with packetSize
         * by the add methods.
         */
        private long bufferedBytes;

        ShardBuffer(final String shardId) {
            final String targetNode = shardToNode.get(Objects.requireNonNull(shardId));
            assert targetNode != null;
            this.targetNodes = new String[]{targetNode};
        }

        long getBufferedBytes() {
            return bufferedBytes;
        }

        void addAll(BatchWriter[] outputs) {
            for (BatchWriter output : outputs) {
                add(output);
            }
        }

        void add(BatchWriter output) {
            final String segmentId = (String) output.getTupleCollector().get(1);
            int segmentIndex = segmentBuffers.indexOf(segmentId);
            if (segmentIndex < 0) {
                segmentBuffers.indexInsert(segmentIndex, segmentId, new ArrayList<>());
                segmentIndex = segmentBuffers.indexOf(segmentId);
            }
            // The cast requires every writer given to the partitioner to be a VectorBatchWriter,
            // which is the type SegmentPartitioner creates.
            final VectorBatchWriter o = (VectorBatchWriter) output;
            o.setTargetNodes(targetNodes);
            segmentBuffers.indexGet(segmentIndex).add(o);
            bufferedBytes += output.bytesWritten();
        }

        @Override
        public void flush() {
            // An empty buffer sends nothing, so cancel and repeated flushes never issue an empty
            // upload.
            if (segmentBuffers.isEmpty()) {
                return;
            }
            // All segments of the shard go to the uploader in one call. The map is then cleared
            // and the byte count reset, so close never touches writers already handed to the
            // uploader.
            final List<BatchWriter> list = new ArrayList<>();
            segmentBuffers.iterator().forEachRemaining(segment -> list.addAll(segment.value));
            uploader.upload(list);
            segmentBuffers.clear();
            bufferedBytes = 0;
        }

        @Override
        public void close() {
            Throwable throwable = null;
            // Only writers added since the last flush reach this loop. They are closed without
            // being uploaded, and failures are collected as in HashPartitioner.close.
            for (ObjectCursor<List<VectorBatchWriter>> cursor : segmentBuffers.values()) {
                for (VectorBatchWriter output : cursor.value) {
                    LOG.debug("[{}][{}][{}] An output in the hash partitioner was not uploaded," +
                            " likely due to an execution error.", output.getJobId(), output.getSourceId(),
                            output.getPath());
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
            segmentBuffers.release();
            if (throwable != null) {
                throw Throwables.propagate(throwable);
            }
        }
    }
}
