/*
 * Scans a partition through a PartitionPacketGroup and, for each batch, OR-s the first four
 * columns, each read as a nullable unsigned 8-byte value, into one long.
 */
package io.siren.federate.core.aggregate;

import io.siren.federate.core.data.DataStore.DataPartition;
import io.siren.federate.core.io.tuple.Tuple;
import io.siren.federate.core.io.batch.PacketGroup;
import io.siren.federate.core.io.batch.PartitionPacketGroup;

import java.io.IOException;

import org.apache.arrow.vector.holders.NullableUInt8Holder;

public class BitOrFourAggregation extends AbstractAggregation {

  private final NullableUInt8Holder holder = new NullableUInt8Holder();

  public BitOrFourAggregation(final String jobId) {
    super(jobId);
  }

  @Override
  protected PacketGroup createScanner(final DataPartition dataPartition) throws IOException {
    return new PartitionPacketGroup(dataPartition);
  }

  @Override
  protected long scanTuple(final Tuple tuple) {
    tuple.getNullableUInt8(0, holder);
    // The single holder is overwritten by each read, so each value is folded into acc before the
    // next column is read; e.g. 1, 2, 4 and 8 give 15.
    long acc = holder.value;

    tuple.getNullableUInt8(1, holder);
    acc |= holder.value;

    tuple.getNullableUInt8(2, holder);
    acc |= holder.value;

    tuple.getNullableUInt8(3, holder);
    acc |= holder.value;

    return acc;
  }
}
