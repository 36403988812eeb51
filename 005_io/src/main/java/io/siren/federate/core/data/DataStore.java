package io.siren.federate.core.data;

import io.siren.federate.core.io.batch.Packet;
import io.siren.federate.core.planner.elasticsearch.ProjectField;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Staged data is stored per job id and data id. Each entry is split into partitions keyed by path,
 * and each partition holds packets keyed by source id.
 */
public interface DataStore {

    /**
     * Creates a new data entry in the store under the specified jobId and dataId.
     * If the entry already exists it is the same instance that is returned.
     *
     * @param jobId
     * @param dataId
     * @return
     */
    DataEntry createEntry(String jobId, String dataId);

    /**
     * Finds a data entry in the store with the specified jobId and dataId.
     *
     * @param jobId
     * @param dataId
     * @return
     */
    Optional<DataEntry> findEntry(String jobId, String dataId);

    /**
     * Deletes a data entry with the specified jobId and dataId.
     * If the entry doesn't exist, nothing is done.
     *
     * @param jobId
     * @param dataId
     */
    void deleteEntry(String jobId, String dataId);

    /**
     * Deletes all data entries associated with the jobId.
     *
     * @param jobId
     */
    void deleteJobEntries(String jobId);

    /**
     * Releases every entry and empties the store.
     */
    void clear();

    /**
     * In InMemoryDataStore this counts job ids that have entries, not the data entries themselves.
     */
    int size();

    /**
     * A data entry is a set of partitions associated to a data entry id.
     */
    interface DataEntry {

        /**
         * @return the job id
         */
        String getJobId();

        /**
         * @return the data id
         */
        String getDataId();

        /**
         * @return the set of partitions paths
         */
        Set<List<String>> getPaths();

        /**
         * Creates a new data partition in the data entry and returns a view to manipulate the partition.
         * If the data partition already exists it is the same instance that is returned.
         *
         * @param path
         * @return a view of the new partition
         */
        DataPartition createPartition(List<String> path);

        /**
         * Finds a data partition by path in the data entry and returns a view to manipulate the partition.
         *
         * @param path
         * @return
         */
        Optional<DataPartition> findPartition(List<String> path);

        /**
         * A flag kept on the entry. The store itself never reads it.
         */
        void setTruncated(boolean isTruncated);

        boolean isTruncated();

        /**
         * A partition takes the fields that are set when it is first created; later calls do not
         * reach it.
         */
        void setFields(ProjectField[] fields);

        ProjectField[] getFields();

        /**
         * Releases all resources associated with this data entry.
         */
        void release();
    }

    /**
     * A view of a data partition.
     */
    interface DataPartition {

        /**
         * These are the entry's fields as they were when this partition was created.
         */
        ProjectField[] getFields();

        List<String> getPath();

        /**
         * Gets the set of source ids for this partition.
         *
         * @return the set of source ids
         */
        String[] getSourceIds();

        /**
         * Add a data packet associated with the sourceId for this partition.
         *
         * @param sourceId
         * @param packet
         */
        void addPacket(String sourceId, Packet packet);

        /**
         * Returns the data packets associated with the sourceId for this partition.
         * If the sourceId doesn't exist a {@link DataException} is thrown.
         *
         * @param sourceId
         * @return the data packets associated with the sourceId for this partition.
         */
        Collection<Packet> getPackets(String sourceId);

        /**
         * Puts an attribute only if there is no current value for this attribute.
         * In all cases, returns the value (which can be different from the value passed in parameter).
         *
         * @param key
         * @param value
         * @param <T>
         * @return
         */
        <T> T getOrPutAttribute(String key, T value);

        /**
         * Releases the packets and attributes associated with this partition.
         */
        void release();
    }
}
