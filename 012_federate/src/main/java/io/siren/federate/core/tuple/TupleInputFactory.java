/*
 * Turns a job id and a data id into a readable tuple source by looking the entry up in the data
 * store. A whole entry is wrapped as a TupleInput; for a partition path the matching partition is
 * wrapped, and when no partition exists an empty set is returned that still carries the schema
 * read from the entry content. A missing entry makes both methods fail with an IOException.
 */
package io.siren.federate.core.tuple;

import io.siren.federate.core.data.model.DataId;
import io.siren.federate.core.store.DataStore;
import io.siren.federate.core.data.tuple.input.DataEntryTuples;
import io.siren.federate.core.data.tuple.input.DataPartitionTupleSet;
import io.siren.federate.core.data.tuple.input.SchemaOnlyTupleSet;
import io.siren.federate.core.data.tuple.input.TupleInput;
import io.siren.federate.core.data.tuple.input.TupleSet;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

public class TupleInputFactory {

    private final DataStore dataStore;

    public TupleInputFactory(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    public TupleInput createTuplesInput(String jobId, DataId inputDataId) throws IOException {
        // Only the id inside DataId is used for the lookup; the whole DataId appears in the error
        // text.
        Optional<DataStore.DataEntry> optionalDataEntry = dataStore.findEntry(jobId, inputDataId.getId());
        DataStore.DataEntry dataEntry = optionalDataEntry.orElseThrow(() ->
                new IOException("Data entry [" + jobId + "][" + inputDataId + "] does not exist."));

        TupleInput tuplesInput = new DataEntryTuples();
        tuplesInput.setDataEntry(dataEntry);
        return tuplesInput;
    }

    public TupleSet createTupleBatchesInput(String jobId, DataId inputDataId, List<String> path) throws IOException {
        Optional<DataStore.DataEntry> optionalDataEntry = dataStore.findEntry(jobId, inputDataId.getId());
        DataStore.DataEntry dataEntry = optionalDataEntry.orElseThrow(() ->
                new IOException("Data entry [" + jobId + "][" + inputDataId + "] does not exist."));

        Optional<DataStore.DataPartition> optionalDataPartition = dataEntry.findPartition(path);
        if (optionalDataPartition.isPresent()) {
            DataStore.DataPartition dataPartition = optionalDataPartition.get();
            TupleSet tupleBatchesInput = new DataPartitionTupleSet();
            tupleBatchesInput.setDataPartition(dataPartition);
            return tupleBatchesInput;
        } else {
            // No partition for this path: return an empty set carrying only the schema
            TupleSchema tupleSchema = new TupleSchema();
            // readFrom parses from the start of the stream, so the entry content must begin with a
            // schema in the layout TupleSchema.writeTo produces: a vint count, then each column's
            // metadata.
            tupleSchema.readFrom(dataEntry.getContent().streamInput());
            return new SchemaOnlyTupleSet(tupleSchema);
        }
    }
}
