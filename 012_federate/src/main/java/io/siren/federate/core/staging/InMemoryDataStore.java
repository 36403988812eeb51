/*
 * Keeps staged data in nested maps: job id to data id to entry, path to partition, and source id
 * to a queue of packets. Release runs downward from store to entry to partition to packet. At each
 * level the first failure is kept, later ones are attached as suppressed, and the maps are emptied
 * whether or not a release failed. The store's delete and clear methods log an exception from an
 * entry release and still remove the entry, while reads take no lock.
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
 * Concurrent maps are used at every level. The create, delete and clear methods of the store are
 * synchronized with each other.
 */
public class InMemoryDataStore implements DataStore {

    private static class DataPartitionImpl implements DataPartition {

        private final List<String> path;

        /**
         * Taken from the entry when the partition is created and never updated afterwards.
         */
        private final ByteView header;

        private final ConcurrentMap<String, Queue<ByteView>> packetsBySource;

        DataPartitionImpl(List<String> path, ByteView header) {
            this.path = path;
            this.header = header;
            this.packetsBySource = new ConcurrentHashMap<String, Queue<ByteView>>();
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
            // Returns a snapshot of the source ids present at call time; sources added later are
            // not in the array.
            return packetsBySource.keySet().toArray(new String[packetsBySource.keySet().size()]);
        }

        @Override
        public void addPacket(String sourceId, ByteView packet) {
            assert (sourceId != null);
            // Because putIfAbsent runs before get, two threads adding the first packet for one
            // source share a single queue; the spare empty queue is discarded.
            packetsBySource.putIfAbsent(sourceId, new ConcurrentLinkedQueue<ByteView>());
            packetsBySource.get(sourceId).add(packet);
        }

        @Override
        public Collection<ByteView> getPackets(String sourceId) {
            assert (sourceId != null);
            Queue<ByteView> packets = packetsBySource.get(sourceId);
            // A source that never added a packet is an error, not an empty collection.
            if (packets == null) {
                throw new DataStagingException("No data packets for source " + sourceId);
            }
            return packets;
        }

        @Override
        public void release() {
            // Every packet gets a release attempt even after one fails. After the map is cleared,
            // the first failure is rethrown: as is if unchecked, otherwise wrapped in a
            // RuntimeException by Guava's propagate.
            Throwable throwable = null;
            for (Queue<ByteView> queue : packetsBySource.values()) {
                for (ByteView byteBuffer : queue) {
                    try {
                        byteBuffer.release();
                    } catch (Throwable e) {
                        if (throwable == null) {
                            throwable = e;
                        } else {
                            throwable.addSuppressed(e);
                        }
                    }
                }
            }
            packetsBySource.clear();

            if (throwable != null) {
                throw Throwables.propagate(throwable);
            }
        }

    }

    private static class DataEntryImpl implements DataEntry {

        private final String jobId;

        private final String dataId;

        private final ConcurrentMap<List<String>, DataPartitionImpl> partitions;

        private ByteView header;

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
            return Collections.unmodifiableSet(partitions.keySet());
        }

        @Override
        public DataPartition getOrCreatePartition(List<String> path) {
            // The new partition takes the entry's current header, so setHeader must come before
            // the first partition; a null header leaves the partition with null, and a later
            // header is not seen.
            partitions.putIfAbsent(path, new DataPartitionImpl(path, header));
            return partitions.get(path);
        }

        @Override
        public Optional<DataPartition> getPartition(List<String> path) {
            return Optional.ofNullable(partitions.get(path));
        }

        @Override
        public void setTruncated(boolean truncated) {
            this.truncated = truncated;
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
            // Same collect-and-suppress pattern as a partition release, one level up: a failing
            // partition does not stop the others from being released.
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
            // For job1 and data7 this gives /job1/data7, the form used in the store's release
            // warnings.
            builder.append("/").append(jobId).append("/").append(dataId);
            return builder.toString();
        }

    }

    /**
     * A job's inner map is removed by deleteDataEntry when its last entry goes, and also by
     * deleteJobEntries and clear.
     */
    private ConcurrentMap<String, ConcurrentMap<String, DataEntry>> entriesByJob;

    private final static Logger logger = LoggerFactory.getLogger(InMemoryDataStore.class);

    public InMemoryDataStore() {
        this.entriesByJob = new ConcurrentHashMap<>();
    }

    @Override
    public synchronized DataEntry getOrCreateDataEntry(String jobId, String dataId) {
        // Synchronized with the deletes, so an inner map cannot be removed between putIfAbsent and
        // get, which would leave get returning null.
        entriesByJob.putIfAbsent(jobId, new ConcurrentHashMap<>());
        Map<String, DataEntry> dataIndex = entriesByJob.get(jobId);
        dataIndex.putIfAbsent(dataId, new DataEntryImpl(jobId, dataId));
        DataEntry dataEntry = dataIndex.get(dataId);
        return dataEntry;
    }

    @Override
    public Optional<DataEntry> getDataEntry(String jobId, String dataId) {
        // Takes no lock, so it may return an entry that a concurrent delete is releasing.
        Map<String, DataEntry> dataIndex = entriesByJob.get(jobId);
        if (dataIndex != null) {
            return Optional.ofNullable(dataIndex.get(dataId));
        }
        return Optional.empty();
    }

    @Override
    public synchronized void deleteDataEntry(String jobId, String dataId) {
        // Unknown ids are ignored. With entries a and b under job j, deleting a keeps j; deleting
        // b then removes j and lowers getJobCount by one.
        if (entriesByJob.containsKey(jobId)) {
            Map<String, DataEntry> dataIndex = entriesByJob.get(jobId);
            if (dataIndex.containsKey(dataId)) {
                DataEntry dataEntry = dataIndex.get(dataId);
                try {
                    dataEntry.release();
                } catch (Exception e) {
                    logger.warn("Release of data entry [" + dataEntry + "] failed", e);
                }
                dataIndex.remove(dataId);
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
            // Removing from the map while iterating its key set is allowed, because
            // ConcurrentHashMap iterators are weakly consistent.
            for (String dataId : dataIndex.keySet()) {
                DataEntry dataEntry = dataIndex.get(dataId);
                try {
                    dataEntry.release();
                } catch (Exception e) {
                    logger.warn("Release of data entry [" + dataEntry + "] failed", e);
                }
                dataIndex.remove(dataId);
            }
            entriesByJob.remove(jobId);
        }
    }

    @Override
    public synchronized void clear() {
        // Each entry is released and failures are only logged, so one bad entry does not stop the
        // rest from being cleared.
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
    public int getJobCount() {
        return entriesByJob.size();
    }

}
