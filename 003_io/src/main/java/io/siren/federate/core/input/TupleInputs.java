/*
 * Builds readers over entries held in the DataStore for a job. Both factory methods look an entry
 * up by the job id and the data id's name, and fail with an IOException naming both when it is
 * absent. One reader covers the whole entry. The other covers one partition and, when that
 * partition does not exist, falls back to an empty batch input that still carries the entry's
 * tuple schema.
 */
package io.siren.federate.core.input;

import io.siren.federate.core.data.common.DataId;
import io.siren.federate.core.data.tuple.input.DataEntryTuplesInput;
import io.siren.federate.core.data.tuple.input.DataPartitionTupleBatchesInput;
import io.siren.federate.core.data.tuple.input.EmptyTupleBatchesInput;
import io.siren.federate.core.data.tuple.input.TupleBatchesInput;
import io.siren.federate.core.data.tuple.input.TuplesInput;
import io.siren.federate.core.store.DataStore;
import io.siren.federate.core.store.DataStore.DataEntry;
import io.siren.federate.core.store.DataStore.DataPartition;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

public class TupleInputs {

	private final DataStore dataStore;

	public TupleInputs(DataStore dataStore) {
		this.dataStore = dataStore;
	}

	/**
	 * Creates a tuples input over the whole data entry.
	 */
	public TuplesInput createTuplesInput(String jobId, DataId inputDataId) throws IOException {

		// Only the data id's name is used as the key; the full id appears only in the error
		// message.
		Optional<DataEntry> optionalDataEntry = dataStore.getEntry(jobId, inputDataId.getName());

		DataEntry dataEntry = optionalDataEntry.orElseThrow(() -> {
			return new IOException(
					"Data entry [" + jobId + "][" + inputDataId + "] does not exist.");
		});


		// The reader is created unbound and then given the entry it reads.
		TuplesInput tuplesInput = new DataEntryTuplesInput();
		tuplesInput.setDataEntry(dataEntry);

		return tuplesInput;
	}

	/**
	 * Creates a tuple batches input over the partition at the given path, or an empty input
	 * with the entry's schema if there is no such partition.
	 */
	public TupleBatchesInput createInput(String jobId, DataId inputDataId, List<String> partitionPath) throws IOException {

		Optional<DataEntry> optionalDataEntry = dataStore.getEntry(jobId, inputDataId.getName());
		DataEntry dataEntry = optionalDataEntry.orElseThrow(() -> {
			return new IOException(
					"Data entry [" + jobId + "][" + inputDataId + "] does not exist.");
		});

		// A missing partition is not an error: callers still get an input, just one with no
		// batches.
		Optional<DataPartition> optionalDataPartition = dataEntry.getPartition(partitionPath);

		if (optionalDataPartition.isPresent()) {
			DataPartition dataPartition = optionalDataPartition.get();
			TupleBatchesInput tupleBatchesInput = new DataPartitionTupleBatchesInput();
			tupleBatchesInput.setDataPartition(dataPartition);
			return tupleBatchesInput;
		} else {
			TupleMetadata tupleSchema = new TupleMetadata();
            // The schema is decoded from the start of the entry's own bytes, so consumers see the
            // same metadata whether or not the partition exists.
            tupleSchema.readFrom(dataEntry.getBytes().streamInput());
			return new EmptyTupleBatchesInput(tupleSchema);
		}
	}
}
