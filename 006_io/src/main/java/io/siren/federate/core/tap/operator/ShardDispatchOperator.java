/*
 * Splits a batch into one row set per shard and segment, and emits each one with a path of shard
 * id and segment id and with the node mapped to that shard. For each shard, the batch context
 * gives a contiguous range of rows (offset and length), along with the probe input and probe
 * offset field. computeSegments finds each row's segment through its probe offset and counts rows
 * per segment. scatterSegments turns the counts into positions and writes row indices grouped by
 * segment into segmentFilter, and emitShard walks those groups. The three steps must run in that
 * order for each shard, because they share segmentCounts and segmentIds.
 */
package io.siren.federate.core.tap.operator;

import com.carrotsearch.hppc.IntArrayList;

import io.siren.federate.core.io.batch.input.Batches;
import io.siren.federate.core.io.batch.lookup.FieldLookup;
import io.siren.federate.core.io.output.DataOutput;
import io.siren.federate.core.io.rowset.IndirectRowSet;
import io.siren.federate.core.io.rowset.RowSet;
import io.siren.federate.core.io.rowset.RowSetOutput;
import io.siren.federate.core.io.rowset.VectorContainer;
import io.siren.federate.core.io.vector.BaseVector;
import io.siren.federate.core.tap.TaskExecutionContext;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.lucene.util.IOUtils;

/**
 * Operator dispatching the rows to the appropriate shard and segment.
 */
public class ShardDispatchOperator extends DataOperator {
    // Reusable holder for the probe offsets and the segment ids
    private final NullableUInt8Holder segmentHolder = new NullableUInt8Holder();

    /**
     * Starting length of segmentCounts; it grows when a segment id falls outside it.
     */
    private static final int INITIAL_SEGMENT_CAPACITY = 20;

    /**
     * Holds row counts per segment, then start positions, then end positions as the steps run. It
     * is kept across shards and batches and zeroed before reuse.
     */
    private int[] segmentCounts;

    /**
     * Segment id of each row in the current shard range, indexed relative to the range offset.
     */
    private int[] segmentIds = new int[0];
    /**
     * Map shard ids to node names
     * **/
    private final Map<String, String> shardToNode;
    /** The information relative to the task being executed */
    private final TaskExecutionContext taskContext;

    public ShardDispatchOperator(Map<String, String> shardToNode, TaskExecutionContext taskExecutionContext) {
        this.shardToNode = shardToNode;
        this.taskContext = taskExecutionContext;
    }

    private void incrementSegment(int index) {
        // The new length is twice the index, not twice the old length: with 20 slots, segment 25
        // gives a 50-slot array.
        if (index >= this.segmentCounts.length) {
            segmentCounts = Arrays.copyOf(segmentCounts, index*2);
        }
        segmentCounts[index]++;
    }

    private void computeSegments(int offset, int length, BaseVector probeOffsetVector, Batches probeInput) {
        // Reusing the array keeps any size it grew to in earlier shards.
        if (segmentCounts != null) {
            Arrays.fill(segmentCounts, 0);
        } else {
            this.segmentCounts = new int[INITIAL_SEGMENT_CAPACITY];
        }

        assert segmentIds.length >= length : "The cache for segment IDs should be able to contain at least context.length elements.";

        // Same packing as in the cartesian operators: the probe offset divided by the maximum size
        // picks the input batch, and the remainder picks the row.
        int probeMaxCollectionSize = batch.get("tap.cartesian.probe.max_collection_size", Integer.class);
        int inputSegmentColumnIndex = FieldLookup.indexOf(probeInput.getFieldNames(), "_segment_id");
        for (int i = offset; i < offset + length;  i++) {
            // The holder first receives the probe offset and is then reused for the segment id, so
            // the offset is copied out before the second read.
            probeOffsetVector.readNullableLong(i, segmentHolder);
            int probeOffset = (int) segmentHolder.value;
            BaseVector segments = probeInput.getBatch(probeOffset / probeMaxCollectionSize).getColumn(inputSegmentColumnIndex);
            segments.readNullableLong(probeOffset % probeMaxCollectionSize, segmentHolder);
            int segment = (int) segmentHolder.value;
            // We will reuse this segment ID in the next loop.
            this.segmentIds[i - offset] = segment;
            incrementSegment(segment);
        }
    }

    /**
     * Scatters the segments based on the elements in {@link #segmentCounts}
     */
    private void scatterSegments(int offset, int length, int[] segmentFilter) {
        // Partial sums turn the counts into positions relative to the beginning of the vector.
        int tmpOffset = offset;
        // The prefix sum starts at the range offset, so positions are absolute row indices. For
        // offset 10 with 3 rows in segment 0 and 2 in segment 2, the starts are 10 and 13.
        // Segments with no rows stay at 0 and are skipped later.
        for (int i = 0; i < segmentCounts.length; i++) {
            if (segmentCounts[i] != 0) {
                int tmp = segmentCounts[i];
                segmentCounts[i] = tmpOffset;
                tmpOffset += tmp;
            }
        }

        // After this loop, each counter holds the exclusive end of its group (13 and 15 in the
        // example), which emitShard relies on.
        for (int i = offset; i < offset + length;  i++) {
            int segment = this.segmentIds[i - offset];
            int segmentOffset = segmentCounts[segment]++;
            segmentFilter[segmentOffset] = i;
        }
    }

    private void emitShard(int shard, int offset, int[] segmentFilter) {
        String shardId = Integer.toString(shard);
        int tmpOffset = offset;
        // Groups are visited in ascending segment order, the same order in which scatterSegments
        // laid them out, so tmpOffset moves from one group's end to the next group's start.
        for (int segment = 0; segment < segmentCounts.length; segment++) {
            if (segmentCounts[segment] != 0) {
                VectorContainer container = batch.getContainer();
                // Each segment gets its own copy of the container; on failure only that copy is
                // closed here before the error is rethrown.
                VectorContainer borrowedContainer = VectorContainer.copyWithSchema(container, container.getSchema());
                try {
                    int endSegmentPtr = segmentCounts[segment];
                    RowSet segmentRowSet = new IndirectRowSet(borrowedContainer, segmentFilter, tmpOffset, endSegmentPtr - tmpOffset);
                    List<String> path = Arrays.asList(shardId, Integer.toString(segment));
                    String[] partitionNode = {this.shardToNode.get(shardId)};
                    DataOutput dataOutput = new RowSetOutput(segmentRowSet,
                            path,
                            partitionNode,
                            this.taskContext);
                    emit(dataOutput);
                    // In the example this emits rows 10 to 12, then 13 to 14.
                    tmpOffset = endSegmentPtr;
                } catch (Throwable t) {
                    IOUtils.closeWhileHandlingException(borrowedContainer);
                    throw t;
                }
            }
        }
    }

    @Override
    public void flush() {
        // All five keys must be set by an earlier step; the three shard lists are read at the same
        // index, so they must have equal sizes.
        VectorContainer container = batch.getContainer();
        Batches probeInput = batch.get("tap.cartesian.probe.input", Batches.class);
        Field probeOffsetField = batch.get("tap.cartesian.probe.offset_field", Field.class);
        IntArrayList shardIds = batch.get("tap.shard_dispatch_operator.shard_ids", IntArrayList.class);
        IntArrayList shardOffsets = batch.get("tap.shard_dispatch_operator.shard_offsets", IntArrayList.class);
        IntArrayList shardLengths = batch.get("tap.shard_dispatch_operator.shard_lengths", IntArrayList.class);

        // The probe offset vector is removed so it is not part of the emitted row sets, and it is
        // closed after every shard is done.
        try (BaseVector probeOffsetVector = container.removeVector(probeOffsetField)) {
            // Sized to the full row count because positions are absolute row indices; each shard
            // range must lie within it.
            int[] segmentFilter = new int[batch.getContainer().getRowCount()];
            for (int i = 0; i < shardIds.size(); i++) {
                int shard = shardIds.get(i);
                int offset = shardOffsets.get(i);
                int length = shardLengths.get(i);
                // Must run before computeSegments, which writes one segment id per row of the
                // range.
                ensureSegmentCapacity(length);
                computeSegments(offset, length, probeOffsetVector, probeInput);
                scatterSegments(offset, length, segmentFilter);
                emitShard(shard, offset, segmentFilter);
            }
        } finally {
            // Each segment was emitted with its own copy, so the original container is released
            // here, even if a dispatch throws.
            container.close();
        }
    }

    /**
     * Only grows, and old contents are dropped, since computeSegments rewrites every slot it later
     * reads.
     */
    private void ensureSegmentCapacity(int length) {
        if (segmentIds.length < length) {
            segmentIds = new int[length];
        }
    }
}
