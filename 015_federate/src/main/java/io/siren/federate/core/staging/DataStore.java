/*
 * Contract for staged data laid out as job, then data entry, then partitions keyed by a path of
 * strings, with each partition holding the packets received from each source. Entries are created
 * or looked up per job and data id, and released singly, per job or all at once.
 */
package io.siren.federate.core.staging;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.io.data.batch.CollectionInput;
import io.siren.federate.core.planner.physical.PhysicalField;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface DataStore {

  DataEntry getOrCreateEntry(String jobId, String dataId);

  Optional<DataEntry> findEntry(String jobId, String dataId);

  @VisibleForTesting
  List<DataEntry> listEntries();

  void releaseEntry(String jobId, String dataId);

  void releaseJob(String jobId);

  void clear();

  interface DataEntry {
    String getJobId();

    String getDataId();

    Set<List<String>> getPaths();

    DataPartition getOrCreatePartition(List<String> path);

    Optional<DataPartition> findPartition(List<String> path);

    void setTruncated(boolean isTruncated);

    boolean isTruncated();

    void setFields(PhysicalField[] fields);

    PhysicalField[] getFields();

    void release();
  }

  interface DataPartition {
    PhysicalField[] getFields();

    Collection<CollectionInput> getPackets(String sourceId);

    void addPacket(String sourceId, CollectionInput packet);

    <T> T getOrPutAttribute(String attribueName, T value);

    List<String> getPath();

    String[] getSourceIds();

    void release();
  }

  /**
   * In the in-memory store this counts jobs that hold entries, not entries.
   */
  int size();
}
