/*
 * Keeps staged data in memory as a two-level concurrent map from job id to data id to entry, where
 * each entry holds partitions keyed by path and each partition holds a queue of packets per
 * source. Entry creation, both deletes and clear synchronize on the store, so a job's inner map is
 * created, emptied and dropped under one lock, while findEntry and jobCount read without it.
 * Release runs downward: the store releases an entry, the entry releases each partition, and the
 * partition releases each packet. Failures are gathered along the way, the maps are cleared
 * anyway, and the store logs what reaches it instead of rethrowing.
 */
package io.siren.federate.core.staging;

import com.google.common.base.Throwables;

import io.siren.federate.core.memory.ByteView;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lookups rely on concurrent maps without locking; entry creation, the two delete methods and clear
 * are synchronized against each other.
 */
public class DataStoreImpl implements DataStore {

    /**
     * The outer key is the job id and the inner key the data id; deleteEntry drops a job's inner
     * map when its last entry goes.
     */
    private ConcurrentMap<String, ConcurrentMap<String, DataEntry>> entriesByJob;

    private final static Logger logger;

    static {
        logger = LoggerFactory.getLogger(DataStoreImpl.class);
    }

    public DataStoreImpl() {
        this.entriesByJob = new ConcurrentHashMap<>();
    }

    @Override
    public synchronized DataEntry getOrCreateEntry(final String jobId, final String dataId) {
        // putIfAbsent followed by get keeps whichever map is already there, so a second call for
        // the same job reuses it; a new map is still built on each call and discarded when unused.
        entriesByJob.putIfAbsent(jobId, new ConcurrentHashMap<>());

        Map<String, DataEntry> dataIndex = entriesByJob.get(jobId);
        // Calling again with the same ids returns the existing entry with its header and
        // partitions intact rather than replacing it.
        dataIndex.putIfAbsent(dataId, new DataEntryImpl(jobId, dataId));

        DataEntry dataEntry = dataIndex.get(dataId);

        return dataEntry;
    }

    @Override
    public Optional<DataEntry> findEntry(final String jobId, final String dataId) {
        // An unknown job and an unknown data id both give an empty Optional; nothing is created.
        Map<String, DataEntry> dataIndex = entriesByJob.get(jobId);
        if (dataIndex != null) {
            return Optional.ofNullable(dataIndex.get(dataId));
        }

        return Optional.empty();
    }

    @Override
    public synchronized void deleteEntry(String jobId, String dataId) {
        // A missing job or data id makes the call a no-op.
        if (entriesByJob.containsKey(jobId)) {
            Map<String, DataEntry> dataIndex = entriesByJob.get(jobId);

            if (dataIndex.containsKey(dataId)) {
                DataEntry dataEntry = dataIndex.get(dataId);

                // Release is tried before removal, and a failure is only logged, so the entry
                // leaves the index even when its buffers could not all be released.
                try {
                    dataEntry.release();
                } catch (Exception e) {
                    logger.warn("Release of data entry [" + dataEntry + "] failed", e);
                }

                dataIndex.remove(dataId);

                // Dropping the empty inner map keeps jobCount equal to the number of jobs that
                // still hold entries.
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

            // Removing keys while walking a ConcurrentHashMap key set is allowed; its iterator is
            // weakly consistent and does not throw ConcurrentModificationException.
            for (String dataId : dataIndex.keySet()) {
                DataEntry dataEntry = dataIndex.get(dataId);

                try {
                    dataEntry.release();
                } catch (Exception e) {
                    logger.warn("Release of data entry [" + dataEntry + "] failed", e);
                }

                dataIndex.remove(dataId);
            }

            // The job is removed after every entry was attempted, whether or not some releases
            // failed.
            entriesByJob.remove(jobId);
        }
    }

    @Override
    public synchronized void clear() {
        // As in the delete methods, a release failure is only logged.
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
    public int jobCount() {
        // Counts jobs, not entries; the cluster listener in DataStagingService clears the store
        // only when this is above zero.
        return entriesByJob.size();
    }

    private static class DataPartitionImpl implements DataPartition {

        private final List<String> path;
        private final ByteView header;
        private final ConcurrentMap<String, Queue<ByteView>> packetsBySource;

        DataPartitionImpl(List<String> path, ByteView header) {
            this.path = path;
            this.header = header;
            this.packetsBySource = new ConcurrentHashMap<>();
        }

        @Override
        public ByteView getHeader() {
            return header;
        }

        @Override
        public List<String> getPath() {
            return path;
        }

        @Override
        public String[] getSourceIds() {
            // Returns a snapshot of the sources seen so far; sources that add packets afterwards
            // are not in the array.
            return packetsBySource.keySet().toArray(new String[packetsBySource.keySet().size()]);
        }

        @Override
        public void addPacket(String sourceId, ByteView packet) {
            assert sourceId != null;

            // putIfAbsent then get makes concurrent first packets from one source share a single
            // queue, and ConcurrentLinkedQueue keeps them in arrival order.
            packetsBySource.putIfAbsent(sourceId, new ConcurrentLinkedQueue<>());
            packetsBySource.get(sourceId).add(packet);
        }

        @Override
        public Collection<ByteView> getPackets(String sourceId) {
            assert sourceId != null;

            Queue<ByteView> packets = packetsBySource.get(sourceId);

            // An unknown source throws instead of giving an empty collection; a known source gets
            // the live queue, not a copy.
            if (packets == null) {
                throw new DataStagingException("No data packets for source " + sourceId);
            }

            return packets;
        }

        @Override
        public void release() {
            // The first failure is kept and later ones are attached as suppressed, so every packet
            // gets a release attempt.
            Throwable throwable = null;

            for (Queue<ByteView> queue : packetsBySource.values()) {
                for (ByteView packet : queue) {
                    try {
                        packet.release();

                    } catch (Throwable e) {
                        if (throwable == null) {
                            throwable = e;
                        } else {
                            throwable.addSuppressed(e);
                        }
                    }
                }
            }
            // The source map is cleared even when some releases failed.
            packetsBySource.clear();

            if (throwable != null) {
                // Throwables.propagate rethrows a RuntimeException or Error as it is and wraps a
                // checked throwable in a RuntimeException.
                throw Throwables.propagate(throwable);
            }
        }
    }

    private static class DataEntryImpl implements DataEntry {

        private final String jobId;
        private final String dataId;
        /**
         * Keys are path lists, compared element by element, so two separate lists holding the same
         * strings in the same order reach the same partition.
         */
        private final ConcurrentMap<List<String>, DataPartitionImpl> partitions;
        private ByteView header;
        private boolean truncated = false;

        DataEntryImpl(String jobId, String dataId) {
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
        public Set<List<String>> getPartitionKeys() {
            return Collections.unmodifiableSet(partitions.keySet());
        }

        @Override
        public DataPartition getOrCreatePartition(List<String> path) {
            // The partition captures the entry header as it is at creation time; a later setHeader
            // does not reach partitions that already exist.
            partitions.putIfAbsent(path, new DataPartitionImpl(path, header));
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
        public void setHeader(ByteView header) {
            this.header = header;
        }

        @Override
        public ByteView getHeader() {
            return header;
        }

        @Override
        public void release() {
            Throwable throwable = null;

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
            partitions.clear();

            if (throwable != null) {
                throw Throwables.propagate(throwable);
            }
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            // For job "j1" and data "d2" this gives "/j1/d2", the form that appears in the store's
            // release warnings.
            builder.append("/").append(jobId).append("/").append(dataId);
            return builder.toString();
        }
    }
}
