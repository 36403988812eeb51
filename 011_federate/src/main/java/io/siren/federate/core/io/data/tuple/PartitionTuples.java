package io.siren.federate.core.io.data.tuple;

import java.util.Arrays;
import java.util.Iterator;

import io.siren.federate.core.staging.DataStore;

/**
 * The tuples staged in a data partition: the packets of each of its sources, source after source.
 */
public class PartitionTuples implements SegmentTuples {

    private final DataStore.DataPartition partition;

    public PartitionTuples(DataStore.DataPartition partition) {
        this.partition = partition;
    }

    @Override
    public Iterator<TupleBatch> iterator() {
        return Arrays.stream(partition.getSourceIds())
            .flatMap(sourceId -> partition.getPackets(sourceId).stream())
            .map(TupleBatch::new)
            .iterator();
    }
}
