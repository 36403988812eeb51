/*
 * Keeps staged data in nested concurrent maps: job id to data id to entry. Each entry maps a
 * partition path to a partition that queues packets by source id and holds shared attributes.
 * Creating and deleting entries is synchronized on the store, while lookups read the concurrent
 * maps directly. Release cascades downward: the store releases entries, an entry releases its
 * partitions, and a partition closes every queued packet. The store only logs failures, so the
 * remaining entries are still freed.
 */
package io.siren.federate.core.data;

import com.google.common.base.Throwables;

import io.siren.federate.core.io.batch.Packet;
import io.siren.federate.core.planner.elasticsearch.ProjectField;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.core.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An in-memory implementation of a {@link DataStore}.
 */
public class InMemoryDataStore implements DataStore {

    /**
     * The outer key is the job id and the inner key is the data id. A job's inner map is removed
     * once it has no entries, so the outer size counts jobs that still hold data.
     */
    private ConcurrentMap<String, ConcurrentMap<String, DataEntry>> entriesByJob;

    private static final Logger logger = LoggerFactory.getLogger(InMemoryDataStore.class);

    public InMemoryDataStore() {
        entriesByJob = new ConcurrentHashMap<>();
    }

    @Override
    public synchronized DataEntry createEntry(String jobId, String dataId) {
        // Synchronization keeps a concurrent delete from removing the job map between this
        // putIfAbsent and the get below.
        entriesByJob.putIfAbsent(jobId, new ConcurrentHashMap<>());
        Map<String, DataEntry> dataIndex = entriesByJob.get(jobId);
        // An existing entry is kept, so a second create for the same ids returns the first
        // instance with its partitions.
        dataIndex.putIfAbsent(dataId, new DataEntryImpl(jobId, dataId));
        return dataIndex.get(dataId);
    }

    @Override
    public Optional<DataEntry> findEntry(String jobId, String dataId) {
        // This read is not synchronized. It returns empty when either the job id or the data id is
        // unknown.
        Map<String, DataEntry> dataIndex = entriesByJob.get(jobId);
        if (dataIndex != null) {
            return Optional.ofNullable(dataIndex.get(dataId));
        }
        return Optional.empty();
    }

    @Override
    public synchronized void deleteEntry(String jobId, String dataId) {
        if (entriesByJob.containsKey(jobId)) {
            Map<String, DataEntry> dataIndex = entriesByJob.get(jobId);
            if (dataIndex.containsKey(dataId)) {
                DataEntry dataEntry = dataIndex.get(dataId);
                try {
                    // Release happens before removal, and a failure is only logged, so the entry
                    // is removed even when releasing it failed.
                    dataEntry.release();
                } catch (Exception e) {
                    logger.warn("[" + jobId + "] Release of data entry [" + dataEntry + "] failed", e);
                }
                dataIndex.remove(dataId);
                // Dropping the empty job map keeps size equal to the number of jobs that still
                // hold entries.
                if (dataIndex.isEmpty()) {
                    entriesByJob.remove(jobId);
                }
            }
        }
    }

    @Override
    public synchronized void deleteJobEntries(String jobId) {
        if (entriesByJob.containsKey(jobId)) {
            logger.debug("Deleting data entries for job: {}", jobId);
            Map<String, DataEntry> dataIndex = entriesByJob.get(jobId);
            // ConcurrentHashMap iterators tolerate the removals made inside this loop without a
            // ConcurrentModificationException.
            for (String dataId : dataIndex.keySet()) {
                DataEntry dataEntry = dataIndex.get(dataId);
                try {
                    dataEntry.release();
                } catch (Exception e) {
                    logger.warn("[" + jobId + "] Release of data entry [" + dataEntry + "] failed", e);
                }
                dataIndex.remove(dataId);
            }
            entriesByJob.remove(jobId);
        }
    }

    @Override
    public synchronized void clear() {
        // A release failure is only logged, so the entries after it are still released.
        entriesByJob.values().forEach(dataIndex -> {
            dataIndex.values().forEach(dataEntry -> {
                try {
                    dataEntry.release();
                } catch (Exception e) {
                    logger.warn("Release of data entry [" + dataEntry + "] failed", e);
                }
            });
            dataIndex.clear();
        });
        entriesByJob.clear();
    }

    @Override
    public int size() {
        // Counts job ids, not data entries: two entries of one job give 1.
        return entriesByJob.size();
    }

    private static class DataEntryImpl implements DataEntry {

        private final String jobId;
        private final String dataId;
        /**
         * Keys are path lists, so lookups rely on List equality: a new list with the same elements
         * finds the same partition.
         */
        private final ConcurrentMap<List<String>, DataPartitionImpl> partitions;
        /**
         * Passed by reference to each partition created after it is set.
         */
        private ProjectField[] fields;
        private boolean truncated;

        DataEntryImpl(String jobId, String dataId) {
            this.truncated = false;
            this.jobId = jobId;
            this.dataId = dataId;
            this.partitions = new ConcurrentHashMap<>();
        }

        @Override
        public String getJobId() {
            return jobId;
        }

        @Override
        public String getDataId() {
            return dataId;
        }

        @Override
        public Set<List<String>> getPaths() {
            // Returns an unmodifiable view of the keySet of the map.
            return Collections.unmodifiableSet(partitions.keySet());
        }

        @Override
        public DataPartition createPartition(List<String> path) {
            // A new partition captures the entry's current fields; later setFields calls do not
            // change partitions that already exist.
            partitions.computeIfAbsent(path, k -> new DataPartitionImpl(k, fields));
            return partitions.get(path);
        }

        @Override
        public Optional<DataPartition> findPartition(List<String> path) {
            return Optional.ofNullable(partitions.get(path));
        }

        @Override
        public void setTruncated(boolean isTruncated) {
            this.truncated = isTruncated;
        }

        @Override
        public boolean isTruncated() {
            return truncated;
        }

        @Override
        public void setFields(ProjectField[] fields) {
            this.fields = fields;
        }

        @Override
        public ProjectField[] getFields() {
            return fields;
        }

        @Override
        public void release() {
            Throwable throwable = null;
            // Every partition is released even if earlier ones fail. The first failure is kept and
            // later ones are attached to it as suppressed.
            for (DataPartitionImpl partition : partitions.values()) {
                try {
                    partition.release();
                } catch (Throwable e) {
                    if (throwable == null) {
                        throwable = e;
                    } else {
                        throwable.addSuppressed(e);
                    }
                }
            }
            // Partitions are cleared before rethrowing, so failed partitions are not released
            // again on a later call.
            partitions.clear();
            if (throwable != null) {
                // Guava rethrows runtime exceptions and errors unchanged and wraps checked ones in
                // a RuntimeException.
                throw Throwables.propagate(throwable);
            }
        }

        @Override
        public String toString() {
            // Renders as /job/data, for example /j1/d2 for job j1 and data d2.
            return String.format("/%s/%s", jobId, dataId);
        }
    }

    private static class DataPartitionImpl implements DataPartition {

        private final List<String> path;
        private final ProjectField[] fields;

        /**
         * Stores the data packets associated with a source.
         * The key is the source ID.
         */
        private final ConcurrentMap<String, Queue<Packet>> packetsBySource;

        /**
         * Stores additional attributes associated with this partition.
         */
        private final ConcurrentMap<String, Object> attributes;

        DataPartitionImpl(List<String> path, ProjectField[] fields) {
            this.path = path;
            this.fields = fields;
            this.packetsBySource = new ConcurrentHashMap<>();
            this.attributes = new ConcurrentHashMap<>();
        }

        @Override
        public ProjectField[] getFields() {
            return fields;
        }

        @Override
        public List<String> getPath() {
            return path;
        }

        @Override
        public String[] getSourceIds() {
            // Returns a snapshot copy; sources added afterwards are not in the array.
            return packetsBySource.keySet().toArray(new String[packetsBySource.keySet().size()]);
        }

        @Override
        public void addPacket(String sourceId, Packet packet) {
            assert (sourceId != null);
            // putIfAbsent keeps the first queue when two threads add the first packet of a source
            // at once, so neither packet is lost.
            packetsBySource.putIfAbsent(sourceId, new ConcurrentLinkedQueue<Packet>());
            packetsBySource.get(sourceId).add(packet);
        }

        @Override
        public Collection<Packet> getPackets(String sourceId) {
            assert (sourceId != null);
            Queue<Packet> packets = packetsBySource.get(sourceId);
            if (packets == null) {
                // A source with no packets here is an error, not an empty result.
                throw new DataException("No data packets for source " + sourceId);
            }
            // The live queue is returned, so packets added later can appear while a caller
            // iterates.
            return packets;
        }

        @Override
        public <T> T getOrPutAttribute(String key, T value) {
            // The first value stored wins: if one caller puts 1 and another then puts 2 under the
            // same key, both get 1. The cast is unchecked, so a wrong type fails only where the
            // caller uses the value.
            attributes.putIfAbsent(key, value);
            return (T)attributes.get(key);
        }

        @Override
        public void release() {
            try {
                // IOUtils closes every packet even if some fail, then throws the first failure
                // with the rest suppressed.
                IOUtils.close(() -> packetsBySource.values().stream()
                        .flatMap(Collection::stream)
                        .iterator());
            } catch (IOException e) {
                throw new ElasticsearchException(e);
            } finally {
                // Maps are cleared in finally, so the partition is emptied even when closing a
                // packet failed.
                packetsBySource.clear();
                attributes.clear();
            }
        }
    }
}
