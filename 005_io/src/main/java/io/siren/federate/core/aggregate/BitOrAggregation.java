/*
 * Scans a partition through a PartitionPacketGroup and, for each batch, returns the first column
 * read as a nullable unsigned 8-byte value.
 */
package io.siren.federate.core.aggregate;

import io.siren.federate.core.data.DataStore.DataPartition;
import io.siren.federate.core.io.tuple.Tuple;
import io.siren.federate.core.io.batch.PacketGroup;
import io.siren.federate.core.io.batch.PartitionPacketGroup;

import java.io.IOException;

import org.apache.arrow.vector.holders.NullableUInt8Holder;

public class BitOrAggregation extends AbstractAggregation {
  /**
   * Reused by every scanTuple call and overwritten each time.
   */
  private final NullableUInt8Holder holder = new NullableUInt8Holder();

  public BitOrAggregation(final String jobId) {
    super(jobId);
  }

  @Override
  protected PacketGroup createScanner(final DataPartition dataPartition) throws IOException {
    return new PartitionPacketGroup(dataPartition);
  }

  @Override
  protected long scanTuple(final Tuple tuple) {
    tuple.getNullableUInt8(0, holder);
    return holder.value;
  }
}
