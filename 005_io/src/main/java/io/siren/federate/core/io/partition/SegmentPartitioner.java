/*
 * Splits incoming tuples into one VectorBatchWriter per shard and segment pair, read from each
 * tuple's _shard_id and _segment_id fields, and hands the writers to the owning HashPartitioner.
 * OutputFactory creates writers on first use, and uploadTo fills them. As soon as any writer
 * reaches 16KB, finish flushes every open writer and passes each shard's writers to addPartitions;
 * later tuples then get fresh writers. Writers still open when close runs are closed without being
 * passed on, so finish has to run before close for the last rows to be uploaded.
 */
package io.siren.federate.core.io.partition;

import com.carrotsearch.hppc.IntObjectScatterMap;
import com.carrotsearch.hppc.cursors.ObjectCursor;
import com.google.common.base.Throwables;

import io.siren.federate.core.io.tuple.Tuple;
import io.siren.federate.core.io.upload.AbstractCollector;
import io.siren.federate.core.io.upload.SchemaUtils;
import io.siren.federate.core.io.writer.VectorBatchWriter;

import java.io.IOException;
import java.util.Arrays;

import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SegmentPartitioner extends AbstractCollector {

    private static final Logger LOG = LoggerFactory.getLogger(SegmentPartitioner.class);

    // 16KB
    private static final int MAX_OUTPUT_SIZE = 1 << 14;

    /**
     * Totals cover only writers passed on by finish; writers still being filled are not counted.
     */
    private int rowCount = 0;
    private long byteCount = 0;

    private final int shardIdField;
    private final int segmentIdField;
    /**
     * The outer key is the shard hash and the inner key the segment id. finish empties the inner
     * maps but keeps the outer entries for later tuples of the same shard.
     */
    private final IntObjectScatterMap<IntObjectScatterMap<VectorBatchWriter>> shardMap = new
            IntObjectScatterMap<>();
    private final SegmentPartitioner.OutputFactory outputFactory = new SegmentPartitioner.OutputFactory();
    private final NullableUInt8Holder holder = new NullableUInt8Holder();

    SegmentPartitioner(final HashPartitioner manager) {
        super(manager);
        // Both field positions are looked up by name in the manager's schema once, here, rather
        // than for each tuple.
        this.shardIdField = SchemaUtils.indexOfField(this.manager.getSchema(), "_shard_id");
        this.segmentIdField = SchemaUtils.indexOfField(this.manager.getSchema(), "_segment_id");
    }

    @Override
    public int getPacketCount() {
        return rowCount;
    }

    @Override
    public long getBytesUploaded() {
        return byteCount;
    }

    @Override
    public void uploadTo(Tuple tuple) throws IOException {
        tuple.getNullableUInt8(shardIdField, holder);
        // Both fields must be non-null; this is checked only when assertions are enabled.
        assert holder.isSet > 0;
        // The value is copied out now because the same holder is overwritten by the segment read
        // below. It later becomes the shard key through Integer.toString in OutputFactory, and
        // that key must equal the hash-code strings built in HashPartitioner.setSearchShards.
        final int shardHash = (int) holder.value;
        tuple.getNullableUInt8(segmentIdField, holder);
        assert holder.isSet > 0;
        final int segmentId = (int) holder.value;

        // Same hppc pattern as HashPartitioner.getOrCreateBuffer: insert at the negative slot,
        // then look the key up again for its real index.
        int shardIndex = shardMap.indexOf(shardHash);
        if (shardIndex < 0) {
            shardMap.indexInsert(shardIndex, shardHash, new IntObjectScatterMap<>());
            shardIndex = shardMap.indexOf(shardHash);
        }
        final IntObjectScatterMap<VectorBatchWriter> segments = shardMap.indexGet(shardIndex);

        int segmentIndex = segments.indexOf(segmentId);
        if (segmentIndex < 0) {
            segments.indexInsert(segmentIndex, segmentId, outputFactory.createOutput(shardHash, segmentId));
            segmentIndex = segments.indexOf(segmentId);
        }
        final VectorBatchWriter output = segments.indexGet(segmentIndex);
        output.write(tuple);
        // Reaching the limit on one writer passes on every writer of every shard, not just this
        // one. For example, a writer at 16384 bytes triggers finish even when the others hold only
        // a few bytes.
        if (output.bytesWritten() >= MAX_OUTPUT_SIZE) {
            finish();
        }
    }

    @Override
    public void finish() {
        for (ObjectCursor<IntObjectScatterMap<VectorBatchWriter>> shard : shardMap.values()) {
            final VectorBatchWriter[] outputs = shard.value.values().toArray(VectorBatchWriter.class);
            for (VectorBatchWriter output : outputs) {
                // Each writer is flushed before its counts are read and before it is handed to the
                // manager.
                output.flush();
                rowCount += output.getRowCount();
                byteCount += output.bytesWritten();
            }
            // Called once per shard, because addPartitions files the whole array under the shard
            // key of its first writer.
            manager.addPartitions(outputs);
            // Releasing the inner map makes the next tuple for this shard create fresh writers,
            // and it keeps close away from writers already passed on.
            shard.value.release();
        }
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void close() {
        Throwable throwable = null;
        // Only writers created since the last finish remain here. They are closed without being
        // uploaded, and failures are collected as in HashPartitioner.close.
        for (ObjectCursor<IntObjectScatterMap<VectorBatchWriter>> shard : shardMap.values()) {
            for (ObjectCursor<VectorBatchWriter> cursor : shard.value.values()) {
                final VectorBatchWriter output = cursor.value;
                try {
                    if (output != null) {
                        LOG.debug("[{}][{}][{}] An output in the segment partitioner was not uploaded," +
                                " likely due to an execution error.", output.getJobId(), output.getSourceId(),
                                output.getPath());
                        output.close();
                    }
                } catch (Throwable e) {
                    if (throwable == null) {
                        throwable = e;
                    } else {
                        throwable.addSuppressed(e);
                    }
                }
            }
            shard.value.release();
        }
        shardMap.release();
        if (throwable != null) {
            throw Throwables.propagate(throwable);
        }
    }

    private class OutputFactory {
        OutputFactory() {
        }

        VectorBatchWriter createOutput(final int shardId, final int segmentId) {
            // The writer's list holds the shard and the segment as decimal strings, in the order
            // HashPartitioner reads them: element 0 as the shard key and element 1 as the segment
            // key.
            final VectorBatchWriter output = new VectorBatchWriter(manager.getJobId(),
                    manager.getDataId(), Arrays.asList(Integer.toString(shardId), Integer.toString(segmentId)),
                    manager.getSourceId());
            try {
                // The capacity is MAX_OUTPUT_SIZE. If initialization fails, the half-built writer
                // is closed before the exception is rethrown, so it is not left open.
                output.initialize(manager.getSchema(), MAX_OUTPUT_SIZE, manager.getBufferManager());
                return output;
            } catch (Exception e) {
                output.close();
                throw e;
            }
        }
    }
}
