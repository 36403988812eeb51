/*
 * Defines staged data as entries keyed by a job id and a data id. Each entry holds partitions
 * keyed by a path of strings, and each partition holds batches grouped by source id plus a
 * per-partition context map. Releasing a store, an entry or a partition frees the batches below
 * it.
 */
package io.siren.federate.core.staging;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.io.partition.Batch;
import io.siren.federate.core.planner.physical.ProjectField;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface DataStore {

    DataEntry createDataEntry(String resourceId, String dataId);

    Optional<DataEntry> findDataEntry(String resourceId, String dataId);

    @VisibleForTesting
    List<DataEntry> getAllEntries();

    void deleteDataEntry(String resourceId, String dataId);

    void deleteJobEntries(String jobId);

    void release();

    int size();

    interface DataEntry {
        String getJobId();

        String getDataId();

        Set<List<String>> getPartitionPaths();

        DataPartition createPartition(List<String> path);

        Optional<DataPartition> findPartition(List<String> path);

        void setTruncated(boolean truncated);

        boolean isTruncated();

        void setFields(ProjectField[] fields);

        ProjectField[] getFields();

        void release();
    }

    /**
     * In InMemoryDataStore, getOrPutContext returns the value already stored under the key if
     * there is one, and otherwise stores and returns the given value.
     */
    interface DataPartition {
        ProjectField[] getFields();

        List<String> getPath();

        String[] getSourceIds();

        void addPacket(String sourceId, Batch packet);

        Collection<Batch> getPackets(String sourceId);

        <T> T getOrPutContext(String key, T value);

        void release();
    }
}
