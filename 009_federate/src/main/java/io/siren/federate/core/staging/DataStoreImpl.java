/*
 * Implements the data store with nested concurrent maps: job id to data id to entry, each entry
 * mapping path lists to partitions, and each partition mapping source ids to packet queues.
 * Entries are created lazily and removed one at a time, per job, or all at once. Every removal
 * path releases the buffers first and logs a failed release instead of stopping. Releases inside
 * an entry or partition keep going after a failure and rethrow the first error with later ones
 * attached as suppressed.
 */
package io.siren.federate.core.staging;

import com.google.common.base.Throwables;

import io.siren.federate.core.memory.buffer.BufferView;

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
 * Two-level map from job id to data id to entry. The removal, creation and clear methods are
 * synchronized with each other, but lookup is not.
 */
public class DataStoreImpl implements DataStore {

    private ConcurrentMap<String, ConcurrentMap<String, DataEntry>> entries;

    private static final Logger LOG = LoggerFactory.getLogger(DataStoreImpl.class);

    public DataStoreImpl() {
        entries = new ConcurrentHashMap<>();
    }

    @Override
    public synchronized DataEntry getOrCreateEntry(String jobId, String dataId) {
        // putIfAbsent builds a new inner map on every call even when one exists; only the first is
        // kept, and the get that follows returns whichever map is stored.
        entries.putIfAbsent(jobId, new ConcurrentHashMap<>());
        Map<String, DataEntry> dataIndex = entries.get(jobId);
        // Same pattern for the entry, so two calls with the same ids return the same DataEntryImpl
        // instance.
        dataIndex.putIfAbsent(dataId, new DataEntryImpl(jobId, dataId));
        return dataIndex.get(dataId);
    }

    @Override
    public Optional<DataEntry> findEntry(String jobId, String dataId) {
        // Runs without the lock, so it may return an entry that a concurrent removal is in the
        // middle of releasing.
        Map<String, DataEntry> dataIndex = entries.get(jobId);
        if (dataIndex != null) {
            return Optional.ofNullable(dataIndex.get(dataId));
        }
        else {
            return Optional.empty();
        }
    }

    @Override
    public synchronized void removeEntry(String jobId, String dataId) {
        if (entries.containsKey(jobId)) {
            Map<String, DataEntry> dataIndex = entries.get(jobId);
            if (dataIndex.containsKey(dataId)) {
                DataEntry dataEntry = dataIndex.get(dataId);
                // NOTE: Safely release the underlying buffers
                try {
                    // A failed release is only logged, and the entry is still removed from the map
                    // below.
                    dataEntry.release();
                } catch (Exception e) {
                    LOG.warn("Release of data entry [" + dataEntry + "] failed", e);
                }
                dataIndex.remove(dataId);
                // Dropping the empty inner map keeps size equal to the number of jobs that still
                // hold entries.
                if (dataIndex.isEmpty()) {
                    // NOTE: map entry with key jobId could be safely removed
                    // because all computation's entries have been deleted from
                    // data store.
                    entries.remove(jobId);
                }
            }
        }
    }

    @Override
    public synchronized void removeJobEntries(String jobId) {
        if (entries.containsKey(jobId)) {
            LOG.debug("Deleting data entries for job: {}", jobId);
            Map<String, DataEntry> dataIndex = entries.get(jobId);
            // Removing keys while iterating the key set is allowed because the inner map is a
            // ConcurrentHashMap.
            for (String dataId : dataIndex.keySet()) {
                DataEntry dataEntry = dataIndex.get(dataId);
                // NOTE: Safely release the underlying buffers
                try {
                    dataEntry.release();
                } catch (Exception e) {
                    LOG.warn("Release of data entry [" + dataEntry + "] failed", e);
                }
                dataIndex.remove(dataId);
            }
            entries.remove(jobId);
        }
    }

    @Override
    public synchronized void clear() {
        // NOTE: Release the underlying buffers
        entries.values().forEach(dataIndex -> {
            // Each entry is released before its inner map is cleared, and a failure on one entry
            // does not stop the others.
            dataIndex.values().forEach(dataEntry -> {
                try {
                    dataEntry.release();
                } catch (Exception e) {
                    LOG.warn("Release of data entry [" + dataEntry + "] failed", e);
                }
            });
            dataIndex.clear();
        });
        entries.clear();
    }

    @Override
    public int size() {
        // Counts job ids, not data entries.
        return entries.size();
    }

    private static class DataPartitionImpl implements DataPartition {

        private final List<String> path;

        private final BufferView header;

        /**
         * One queue per source id; ConcurrentLinkedQueue keeps packets in the order they were
         * added and allows concurrent adds.
         */
        private final ConcurrentMap<String, Queue<BufferView>> packetQueues;

        DataPartitionImpl(List<String> path, BufferView header) {
            this.path = path;
            this.header = header;
            this.packetQueues = new ConcurrentHashMap<>();
        }

        @Override
        public BufferView getHeader() {
            return header;
        }

        @Override
        public List<String> getPath() {
            return path;
        }

        @Override
        public String[] getSourceIds() {
            // The array holds only sources that have a queue, which addPacket creates on the first
            // packet for a source.
            return packetQueues.keySet().toArray(new String[packetQueues.keySet().size()]);
        }

        @Override
        public void addPacket(String sourceId, BufferView packet) {
            assert(sourceId != null);
            // putIfAbsent followed by get makes concurrent first adds for one source share a
            // single queue.
            packetQueues.putIfAbsent(sourceId, new ConcurrentLinkedQueue<>());
            packetQueues.get(sourceId).add(packet);
        }

        @Override
        public Collection<BufferView> getPackets(String sourceId) {
            assert(sourceId != null);
            // Returns the live queue itself, and an unknown source throws instead of yielding an
            // empty collection.
            Queue<BufferView> packets = packetQueues.get(sourceId);
            if (packets == null) {
                throw new DataStagingException("No data packets for source " + sourceId);
            }
            return packets;
        }

        @Override
        public void release() {
            // Every buffer gets a release attempt; the first failure is kept and later ones are
            // attached to it as suppressed exceptions.
            Throwable throwable = null;
            for (Queue<BufferView> queue : packetQueues.values()) {
                for (BufferView byteBuffer : queue) {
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
            // Queues are cleared whether or not some releases failed, so a second release does not
            // reach the same buffers again.
            packetQueues.clear();
            // If byte buffer release operations have generated exceptions, they are
            // grouped together and re-thrown as a whole.
            if (throwable != null) {
                // Throwables.propagate rethrows unchecked throwables as they are and wraps checked
                // ones in a RuntimeException.
                throw Throwables.propagate(throwable);
            }
        }
    }

    private static class DataEntryImpl implements DataEntry {

        private final String jobId;

        private final String dataId;

        /**
         * Keys are path lists compared by content, so two equal lists reach the same partition.
         */
        private final ConcurrentMap<List<String>, DataPartitionImpl> partitions;

        /**
         * Not final because setHeader can replace it after construction; it is read whenever a new
         * partition is created.
         */
        private BufferView header;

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
        public Set<List<String>> getPaths() {
            // Read-only view of the live key set, so it also reflects partitions added later.
            return Collections.unmodifiableSet(partitions.keySet());
        }

        @Override
        public DataPartition getPartition(List<String> path) {
            // A new partition takes the header reference current at creation time, and a later
            // setHeader does not change partitions that already exist.
            partitions.putIfAbsent(path, new DataPartitionImpl(path, this.header));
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
        public void setHeader(BufferView header) {
            this.header = header;
        }

        @Override
        public BufferView getHeader() {
            return header;
        }

        @Override
        public void release() {
            Throwable throwable = null;
            // Same aggregation as the partition release: every partition is attempted, and the
            // first failure carries the others as suppressed.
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
            // Cleared even when a partition failed, so the entry holds no partitions afterwards.
            partitions.clear();
            if (throwable != null) {
                throw Throwables.propagate(throwable);
            }
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("/").append(jobId).append("/").append(dataId);
            return builder.toString();
        }
    }
}
