package io.siren.federate.core.task.exec.operator;

import com.carrotsearch.hppc.IntArrayList;

import io.siren.federate.core.io.accessor.ColumnReader;
import io.siren.federate.core.io.accessor.ReaderFactory;
import io.siren.federate.core.io.partition.Partition;
import io.siren.federate.core.io.rowset.VectorContainer;
import io.siren.federate.core.io.tuple.upload.SchemaFields;
import io.siren.federate.core.io.vector.ValueVector;

import org.apache.arrow.vector.holders.UInt4Holder;
import org.apache.arrow.vector.types.pojo.Field;

/**
 * Divide probe input in consecutive slices of rows that belong to the same shard.
 * Pass on the shard id, offset and length of each slice in the batch's parameters.
 * Parameters:
 *   - 'tap.shard_dispatch_operator.shard_ids' => IntArrayList: all shard ids that will be processed
 *     downstream
 *   - 'tap.shard_dispatch_operator.shard_offsets' => IntArrayList: offset of each shard id'
 *     corresponding shard slice in the input.
 *   - 'tap.shard_dispatch_operator.shard_lengths' => IntArrayList: length of each shard id's
 *     corresponding shard slice in the input.
 */
public class ShardDispatchOperator extends AbstractBatchOperator {

  /**
   * Reused holder: it first gets a probe offset, which is then overwritten by the shard id of that
   * row.
   */
  private final UInt4Holder offsetHolder = new UInt4Holder();

  public static class ShardDispatchKeys {
    // all shard ids that will be processed downstream
    public static final String SHARD_IDS_KEY = "tap.shard_dispatch_operator.shard_ids";
    // offset of each shard id' corresponding shard slice in the input.
    public static final String SHARD_OFFSETS_KEY = "tap.shard_dispatch_operator.shard_offsets";
    // length of each shard id's corresponding shard slice in the input.
    public static final String SHARD_LENGTHS_KEY = "tap.shard_dispatch_operator.shard_lengths";
  }

  @Override
  protected String name() {
    return "shard_dispatch_operator";
  }

  @Override
  protected void onStart() {
    VectorContainer container = batch.getContainer();
    Partition probeInput = batch.get("tap.cartesian.probe.input"
        , Partition.class);
    int probeMaxCollectionSize = batch.get("tap.cartesian.probe.max_collection_size", 
        Integer.class);
    Field probeOffsetField = batch.get("tap.cartesian.probe.offset_field"
        , Field.class);
    // Grab first offset
    ColumnReader probeOffsetReader = ReaderFactory.create(container.getVector(probeOffsetField));
    // Each load advances the reader by one row. The first row is read unconditionally, so the
    // batch must not be empty.
    probeOffsetReader.loadUInt4(offsetHolder);
    int inputShardColumnIndex = SchemaFields.fieldIndex(probeInput.getFields(), "_shard_id");
    // The global probe offset is split into a batch index and a row within that batch.
    ValueVector shardVector = probeInput.getBatch(offsetHolder.value / probeMaxCollectionSize)
        .getVector(inputShardColumnIndex);
    // Overwrites the offset in the holder with that row's shard id.
    shardVector.readUInt4(offsetHolder.value % probeMaxCollectionSize, offsetHolder);
    IntArrayList shardIds = new IntArrayList();
    IntArrayList shardOffsets = new IntArrayList();
    IntArrayList shardLengths = new IntArrayList();
    int shard = offsetHolder.value;
    int offset = 0;
    int length = 1;
    // Consecutive rows with the same shard form one slice, and a shard seen again later gets a new
    // slice. Shards 3,3,5,3 give ids [3,5,3], offsets [0,2,3] and lengths [2,1,1].
    for (int i = 1; i < container.getRowCount(); i++) {
      probeOffsetReader.loadUInt4(offsetHolder);
      shardVector = probeInput.getBatch(offsetHolder.value / probeMaxCollectionSize)
          .getVector(inputShardColumnIndex);
      shardVector.readUInt4(offsetHolder.value % probeMaxCollectionSize, offsetHolder);
      if (offsetHolder.value != shard) {
        shardIds.add(shard);
        shardOffsets.add(offset);
        shardLengths.add(length);
        shard = offsetHolder.value;
        offset += length;
        length = 0;
      }
      length++;
    }
    // The last slice is never closed inside the loop, so it is recorded here.
    shardIds.add(shard);
    shardOffsets.add(offset);
    shardLengths.add(length);
    batch.put(ShardDispatchKeys.SHARD_IDS_KEY, shardIds);
    batch.put(ShardDispatchKeys.SHARD_OFFSETS_KEY, shardOffsets);
    batch.put(ShardDispatchKeys.SHARD_LENGTHS_KEY, shardLengths);
    emit(batch);
  }

}
