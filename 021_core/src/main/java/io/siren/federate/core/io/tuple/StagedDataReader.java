/*
 * Looks up staged data entries in a DataStore by job ID and data ID and wraps them in read-only
 * tuple views. getDataEntry exposes a whole entry, while getDataPartition narrows the same lookup
 * to the partition found at a path inside that entry.
 */
package io.siren.federate.core.io.tuple;

import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.io.tuple.view.DataEntryTuple;
import io.siren.federate.core.io.tuple.view.DataEntryView;
import io.siren.federate.core.io.tuple.view.DataPartitionTuple;
import io.siren.federate.core.io.tuple.view.DataPartitionView;
import io.siren.federate.core.io.tuple.view.EmptyPartitionTuple;
import io.siren.federate.core.staging.DataStore;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

public class StagedDataReader {

    private final DataStore dataStore;

    public StagedDataReader(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    /**
     * Fails with an IOException that names the job and data ID when the store has no such entry,
     * so callers never receive a null view.
     */
    public DataEntryView getDataEntry(String jobId, DataId inputDataId) throws IOException {
        DataStore.DataEntry dataEntry = dataStore
            .findDataEntry(jobId, inputDataId.getId())
            .orElseThrow(
                () -> new IOException(
                    String.format(
                        "Data entry [%s][%s] does not exist.",
                        jobId,
                        inputDataId)));
        return new DataEntryTuple(dataEntry);
    }

    public DataPartitionView getDataPartition(
        String jobId,
        DataId inputDataId,
        List<String> path)
        throws IOException {

        DataStore.DataEntry dataEntry = dataStore
            .findDataEntry(jobId, inputDataId.getId())
            .orElseThrow(
                () -> new IOException(
                    String.format(
                        "Data entry [%s][%s] does not exist.",
                        jobId,
                        inputDataId)));

        Optional<DataStore.DataPartition> optionalDataPartition = dataEntry.findPartition(path);

        // A missing partition is not an error: the caller gets an empty partition that still
        // carries the entry's schema, so readers can treat it like any other partition.
        if (optionalDataPartition.isPresent()) {
            return new DataPartitionTuple(optionalDataPartition.get());
        } else {
            return new EmptyPartitionTuple(dataEntry.getSchema());
        }
    }

}
