package io.siren.federate.core.staging;

import io.siren.federate.core.io.data.batch.TupleBatch;
import io.siren.federate.core.planner.physical.PhysicalField;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Data store on a node.
 * <p>
 * Stores data entries for each job.
 */
public interface DataStore {

    /**
     * Gets or creates a data entry.
     *
     * @param jobId  ID of the job
     * @param dataId ID of the data
     * @return Entry for the data
     */
    DataEntry getOrCreateEntry(String jobId, String dataId);

    /**
     * Data entry.
     * <p>
     * Contains fields and multiple partitions.
     */
    interface DataEntry {

        String getJobId();

        String getDataId();

        /**
         * Paths of the partitions created so far. A path is a list of names compared by list
         * equality.
         */
        Set<List<String>> getPartitionPaths();

        /**
         * The same path always returns the same partition instance.
         */
        DataPartition getOrCreatePartition(List<String> path);

        /**
         * Empty if no partition has been created for that path.
         */
        Optional<DataPartition> findPartition(List<String> path);

        /**
         * The flag is only stored; the store itself never acts on it.
         */
        void setTruncated(boolean truncated);

        boolean isTruncated();

        void setFields(PhysicalField[] fields);

        PhysicalField[] getFields();

        /**
         * Releases the packets of all partitions and leaves the entry with no partitions.
         */
        void release();
    }

    /**
     * Data partition.
     * <p>
     * Each partition contains packets coming from different sources.
     */
    interface DataPartition {

        PhysicalField[] getFields();

        List<String> getPath();

        /**
         * Only sources that have added at least one packet appear here.
         */
        String[] getSourceIds();

        /**
         * Adds a packet for a source to the current partition.
         */
        void addPacket(String sourceId, TupleBatch packet);

        /**
         * @return all the packets for the source.
         */
        Collection<TupleBatch> getPackets(String sourceId);

        /**
         * Gets or puts an attribute in the metadata.
         * <p>
         * Sets the given default value in the metadata if the attribute doesn't currently exist.
         * If the attribute already exists in the metadata, then the current value is returned.
         *
         * @param key          Attribute name
         * @param defaultValue Default value
         * @return Attribute value
         */
        <T> T getOrPutAttribute(String key, T defaultValue);

        /**
         * Closes every packet and drops all packets and attributes.
         */
        void release();
    }

    /**
     * Returns the data entry for a given data ID.
     *
     * @param jobId  ID of the job
     * @param dataId ID of the data
     * @return Entry for the data
     */
    Optional<DataEntry> findEntry(String jobId, String dataId);

    /**
     * Deletes the entry for a given data ID.
     *
     * @param jobId  ID of the job
     * @param dataId ID of the data
     */
    void deleteEntry(String jobId, String dataId);

    /**
     * Deletes the entries for all the data for a given job ID.
     *
     * @param jobId ID of the job
     */
    void deleteJobEntries(String jobId);

    /**
     * Clears the data store.
     */
    void clear();

    /**
     * @return The number of jobs in the store
     */
    int jobCount();
}
