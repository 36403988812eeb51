/*
 * Scans data partitions as longs: each partition is read through a LongPartitionReader, and each
 * value is the raw value of the cursor's current unsigned 64-bit holder. The scan loop itself
 * comes from TupleScanTask.
 */
package io.siren.federate.core.benchmark;

import io.siren.federate.core.io.transfer.reader.LongPartitionReader;
import io.siren.federate.core.io.transfer.reader.PartitionReader;
import io.siren.federate.core.io.vector.VectorCursors;
import io.siren.federate.core.staging.DataStore;

import java.io.IOException;

import org.apache.arrow.vector.holders.NullableUInt8Holder;

public class ScanBenchmarkTask extends TupleScanTask {
    public ScanBenchmarkTask(String jobId) {
        super(jobId);
    }

    @Override
    protected PartitionReader createReader(DataStore.DataPartition partition) throws IOException {
        return new LongPartitionReader(partition);
    }

    @Override
    protected long readValue(VectorCursors.UInt8Cursor iterator) {
        NullableUInt8Holder holder = iterator.currentHolder();
        return holder.value;
    }
}
