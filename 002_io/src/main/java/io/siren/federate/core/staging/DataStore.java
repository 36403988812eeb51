package io.siren.federate.core.staging;

import io.siren.federate.core.memory.ByteView;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Two-level store: job id to data id to entry. Each entry holds partitions keyed by their path
 * list, and each partition holds packet queues per source.
 */
public interface DataStore {
    /** Retrieves existing entry from the data store or creates a new one. */
    DataEntry getOrCreateEntry(String jobId, String dataId);

    /** Retrieves existing entry from the data store if it exists; does not create new entry otherwise. */
    Optional<DataEntry> findEntry(String jobId, String dataId);

    /** Deletes existing entry from the data store. Ignores non-existing entries. */
    void deleteEntry(String jobId, String dataId);

    /** Deletes existing entries from the data store. Ignores non-existing entries. */
    void deleteJobEntries(String jobId);

    /** Clear the data store. */
    void clear();

    /** Gets the number of jobs currently remembered. */
    int jobCount();

    public interface DataEntry {
        String getJobId();
        String getDataId();

        /**
         * Keys are partition paths; the empty list is a valid key.
         */
        Set<List<String>> getPartitionKeys();
        DataPartition getOrCreatePartition(List<String> path);
        Optional<DataPartition> findPartition(List<String> path);

        void setTruncated(boolean isTruncated);
        boolean isTruncated();

        void setHeader(ByteView header);
        ByteView getHeader();

        /**
         * Releases every packet in every partition and empties the entry.
         */
        void release();
    }

    public interface DataPartition {
        ByteView getHeader();
        List<String> getPath();
        /**
         * Only sources that have added at least one packet appear here.
         */
        String[] getSourceIds();

        /** Appends packet to the partition. */
        void addPacket(String sourceId, ByteView dataPacket);
        /** Gets partition packets, by source identifier. */
        Collection<ByteView> getPackets(String sourceId);

        void release();
    }
}
