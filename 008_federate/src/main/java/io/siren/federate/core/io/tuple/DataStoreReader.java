/*
 * Looks up staged data in a DataStore by job ID and data identifier, and wraps it for reading
 * either as a whole entry or as one partition selected by a path. Both lookups fail with an
 * IOException when the entry does not exist.
 */
package io.siren.federate.core.io.tuple;

import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.io.partition.BatchPartition;
import io.siren.federate.core.io.partition.EmptyPartition;
import io.siren.federate.core.io.partition.Partition;
import io.siren.federate.core.io.partition.PartitionedData;
import io.siren.federate.core.io.partition.Partitions;
import io.siren.federate.core.staging.DataStore;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

public class DataStoreReader {
    private final DataStore dataStore;

    public DataStoreReader(DataStore dataStore) {
        this.dataStore = dataStore;
    }


    /**
     * Only the identifier of the DataId is used for the lookup, while the whole DataId appears in
     * the error message.
     */
    public Partitions getDataEntry(String jobId, DataId inputDataId) throws IOException {
        final DataStore.DataEntry dataEntry = dataStore.findDataEntry(jobId, inputDataId.getIdentifier())
                .orElseThrow(() -> new IOException(String.format("Data entry [%s][%s] does not exist.", jobId, inputDataId)));
        return new PartitionedData(dataEntry);
    }

    public Partition getDataPartition(String jobId, DataId inputDataId, List<String> path) throws IOException {
        final DataStore.DataEntry dataEntry = dataStore.findDataEntry(jobId, inputDataId.getIdentifier())
                .orElseThrow(() -> new IOException(String.format("Data entry [%s][%s] does not exist.", jobId, inputDataId)));

        // A missing partition is not an error: the caller gets an empty partition that still
        // carries the entry's fields, so the same columns are seen either way.
        Optional<DataStore.DataPartition> optionalDataPartition = dataEntry.findPartition(path);
        if (optionalDataPartition.isPresent()) {
            return new BatchPartition(optionalDataPartition.get());
        } else {
            return new EmptyPartition(dataEntry.getFields());
        }
    }
}
