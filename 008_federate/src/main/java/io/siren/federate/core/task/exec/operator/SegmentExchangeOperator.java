/*
 * For each shard slice listed by the shard_dispatch keys, reads each row's segment id from the
 * probe input. The slice's row indices are then grouped by segment with a counting sort into
 * segmentFilter. One RowSetOutput is emitted per non-empty segment, with path [shard, segment],
 * addressed to the node mapped from the shard id. Per slice, the three steps must run in order
 * over the shared segmentCounts and segmentIds: count, turn the counts into end offsets, then walk
 * those ends. The probe offset column is removed before any snapshot is taken, so the outputs
 * leave it out, and it is closed once all slices are emitted.
 */
package io.siren.federate.core.task.exec.operator;

import com.carrotsearch.hppc.IntArrayList;

import io.siren.federate.core.io.accessor.ColumnReader;
import io.siren.federate.core.io.accessor.ReaderFactory;
import io.siren.federate.core.io.cache.ExecutionOutput;
import io.siren.federate.core.io.partition.Partition;
import io.siren.federate.core.io.rowset.IndirectRowSet;
import io.siren.federate.core.io.rowset.RowSet;
import io.siren.federate.core.io.rowset.RowSetOutput;
import io.siren.federate.core.io.rowset.VectorContainer;
import io.siren.federate.core.io.tuple.upload.SchemaFields;
import io.siren.federate.core.io.vector.ValueVector;
import io.siren.federate.core.task.TaskContext;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.types.pojo.Field;

/**
 * Splits each shard slice of the batch by segment and emits one output per shard and segment,
 * addressed to the node hosting the shard.
 */
public class SegmentExchangeOperator extends AbstractExchangeOperator {

  // reusable holder for segment ids
  private final NullableUInt8Holder segmentIdHolder = new NullableUInt8Holder();

  /**
   * Starting size only; incrementSegmentCount grows the array when a larger segment id appears.
   */
  private static final int INITIAL_SEGMENT_COUNT = 20;

  // the number of rows per segment, then reused as the offsets of each segment
  private int[] segmentCounts;

  // the segment ids for the given shard
  private int[] segmentIds = new int[0];

  private final Map<String, String> shardToNode;
  private final TaskContext taskContext;

  public SegmentExchangeOperator(
      Map<String, String> shardToNode,
      TaskContext taskExecutionContext) {
    this.shardToNode = shardToNode;
    this.taskContext = taskExecutionContext;
  }

  @Override
  protected String name() {
    return "segment_exchange_operator";
  }

  /**
   * Grows to twice the id when it is out of range, e.g. length 20 and id 25 gives 50. Id 0 never
   * triggers growth because the array starts at 20.
   */
  private void incrementSegmentCount(int segmentId) {
    if (segmentId >= segmentCounts.length) {
      segmentCounts = Arrays.copyOf(segmentCounts, segmentId * 2);
    }
    segmentCounts[segmentId] += 1;
  }

  /**
   * segmentIds is indexed relative to the slice, so offset + k is stored at k.
   */
  private void computeSegmentIds(
      int offset,
      int length,
      ValueVector column,
      Partition partition) {
    // The counts are zeroed rather than reallocated, so an array that has grown keeps its size
    // across slices.
    if (segmentCounts != null) {
      Arrays.fill(segmentCounts, 0);
    } else {
      segmentCounts = new int[INITIAL_SEGMENT_COUNT];
    }
    assert segmentIds.length >= length : "The cache for segment IDs should be able to contain at least context.length elements.";
    int probeMaxCollectionSize = batch.get("tap.cartesian.probe.max_collection_size", 
      Integer.class);
    // Load the segment IDs for the given shard
    int inputSegmentColumnIndex = SchemaFields.fieldIndex(partition.getFields(), "_segment_id");
    ColumnReader probeOffsetReader = ReaderFactory.create(column);
    for (int i = offset; i < offset + length; i++) {
      int probeOffset = probeOffsetReader.readIntAt(i);
      // A probe offset is split into a batch index and a row within that batch: with a max
      // collection size of 1000, offset 2500 reads batch 2, row 500.
      ValueVector segments = partition.getBatch(probeOffset / probeMaxCollectionSize).getVector(inputSegmentColumnIndex);
      segments.getValue(probeOffset % probeMaxCollectionSize, segmentIdHolder);
      int segment = (int) segmentIdHolder.value;
      segmentIds[i - offset] = segment;
      incrementSegmentCount(segment);
    }
  }

  /**
   * Turns the counts into start offsets, then into end offsets while placing rows. With offset 10
   * and rows 10→seg3, 11→seg0, 12→seg0, the starts are seg0=10 and seg3=12. This gives
   * filter[10..12] = 11, 12, 10, and the ends become seg0=12 and seg3=13. Rows keep their order
   * within a segment.
   */
  private void scatterRows(int offset, int length, int[] segmentFilter) {
    // Scatter the row IDs
    int tmpOffset = offset;
    for (int i = 0; i < segmentCounts.length; i++) {
      if (segmentCounts[i] != 0) {
        int tmp = segmentCounts[i];
        segmentCounts[i] = tmpOffset;
        tmpOffset += tmp;
      }
    }
    for (int i = offset; i < offset + length; i++) {
      int segment = segmentIds[i - offset];
      int segmentOffset = segmentCounts[segment]++;
      segmentFilter[segmentOffset] = i;
    }
  }

  /**
   * Walks the segments in the same ascending order that scatterRows used to assign ranges, so each
   * range runs from the previous end to this segment's end. Segments with a zero count are
   * skipped.
   */
  private void emitSegments(int shard, int offset, int[] segmentFilter) {
    String shardId = Integer.toString(shard);
    // Emit data per segment
    int tmpOffset = offset;
    int endSegmentPtr;
    for (int segment = 0; segment < segmentCounts.length; segment++) {
      if (segmentCounts[segment] != 0) {
        VectorContainer container = batch.getContainer();
        endSegmentPtr = segmentCounts[segment];
        RowSet segmentRowSet = new IndirectRowSet(container.snapshot(),
            segmentFilter, tmpOffset, endSegmentPtr - tmpOffset);
        List<String> path = Arrays.asList(shardId, Integer.toString(segment));
        // The target node is looked up by the shard id as a string.
        String[] partitionNode = { shardToNode.get(shardId) };
        ExecutionOutput dataOutput = new RowSetOutput(segmentRowSet, path, partitionNode,
            taskContext);
        emitData(dataOutput);
        tmpOffset = endSegmentPtr;
      }
    }
  }


  @Override
  protected void onStart() {
    VectorContainer container = batch.getContainer();
    Partition probeInput = batch.get("tap.cartesian.probe.input"
        , Partition.class);
    Field probeOffsetField = batch.get("tap.cartesian.probe.offset_field"
        , Field.class);
    IntArrayList shardIds = batch.get("tap.shard_dispatch_operator.shard_ids"
        , IntArrayList.class);
    IntArrayList shardOffsets = batch.get("tap.shard_dispatch_operator.shard_offsets"
        , IntArrayList.class);
    IntArrayList shardLengths = batch.get("tap.shard_dispatch_operator.shard_lengths"
        , IntArrayList.class);
    try (ValueVector probeOffsetVector = container.removeVector(probeOffsetField)) {
      // Sized to the whole batch because slices write at their absolute row offsets, which do not
      // overlap.
      int[] segmentFilter = new int[batch.getContainer().getRowCount()];
      // Loop for each shard we have data to emit for
      for (int i = 0; i < shardIds.size(); i++) {
        // one output batch per shard and per unique segment ID on the target shard
        int shard = shardIds.get(i);
        int offset = shardOffsets.get(i);
        int length = shardLengths.get(i);
        // Must run before computeSegmentIds, which only asserts that the capacity is enough.
        ensureSegmentIdCapacity(length);
        computeSegmentIds(offset, length, probeOffsetVector, probeInput);
        scatterRows(offset, length, segmentFilter);
        // Emit segmentFilter depending on existing segments
        emitSegments(shard, offset, segmentFilter);
      }
    }
  }

  private void ensureSegmentIdCapacity(int length) {
    if (segmentIds.length < length) {
      segmentIds = new int[length];
    }
  }
}
