package io.siren.federate.core.io.partition;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import io.siren.federate.core.staging.DataStore;

/**
 * The partitions of a staged data entry, one for each of its partition paths.
 */
public class PartitionedData implements Partitions {

    private final DataStore.DataEntry dataEntry;

    public PartitionedData(DataStore.DataEntry dataEntry) {
        this.dataEntry = Objects.requireNonNull(dataEntry);
    }

    @Override
    public Stream<Partition> streamOutputs() {
        return dataEntry.getPartitionPaths().stream()
                .map(dataEntry::findPartition)
                .flatMap(Optional::stream)
                .map(BatchPartition::new);
    }
}
