/*
 * Resolves a job's data entry in a DataStore and wraps it for reading. Both methods look the entry
 * up by job id and the DataId's identifier, and throw IOException naming both when it is absent.
 * open wraps the whole entry as a PartitionedPacketSource. openPartition narrows the entry to the
 * partition at a path, and returns an EmptyPacketGroup built from the entry's fields when that
 * path has no partition. So a missing entry is an error, but a missing partition is not.
 */
package io.siren.federate.core.io.tuple;

import io.siren.federate.core.data.DataStore;
import io.siren.federate.core.data.DataId;
import io.siren.federate.core.io.batch.EmptyPacketGroup;
import io.siren.federate.core.io.batch.PacketGroup;
import io.siren.federate.core.io.batch.PacketSource;
import io.siren.federate.core.io.batch.PartitionPacketGroup;
import io.siren.federate.core.io.batch.PartitionedPacketSource;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

public class DataService {

  private final DataStore store;

  public DataService(DataStore dataStore) {
    this.store = dataStore;
  }

  public PacketSource open(String jobId, DataId inputDataId) throws IOException {
    // The message shows the DataId itself, while the lookup uses only its identifier.
    DataStore.DataEntry dataEntry = store.findEntry(jobId, inputDataId.getIdentifier())
        .orElseThrow(() -> new IOException(String.format("Data entry [%s][%s] does not exist.", jobId, inputDataId)));

    return new PartitionedPacketSource(dataEntry);
  }

  // Falls back to an empty group carrying the entry's fields when the partition is absent
  public PacketGroup openPartition(String jobId, DataId inputDataId, List<String> path) throws IOException {
    DataStore.DataEntry dataEntry = store.findEntry(jobId, inputDataId.getIdentifier())
        .orElseThrow(() -> new IOException(String.format("Data entry [%s][%s] does not exist.", jobId, inputDataId)));

    // The path list is passed unchanged to the entry's own partition lookup.
    Optional<DataStore.DataPartition> optionalDataPartition = dataEntry.findPartition(path);
    if (optionalDataPartition.isPresent()) {
      return new PartitionPacketGroup(optionalDataPartition.get());
    } else {
      return new EmptyPacketGroup(dataEntry.getFields());
    }
  }
}
