/*
 * Keeps staged data in nested concurrent maps: job id to data id to entry, with each entry holding
 * partitions by path and each partition holding queues of batches by source id. Creation and
 * deletion for one job run inside compute on that job's key, so a job key is kept only while it
 * has entries. Each entry owns a read-write lock that it shares with its partitions. Adding
 * packets, creating or finding partitions and using the context take the read lock, while
 * releasing the entry takes the write lock. A release therefore waits for adds already in flight,
 * and every later add sees the released flag and fails.
 */
package io.siren.federate.core.staging;

import com.google.common.base.Throwables;

import io.siren.federate.core.io.partition.Batch;
import io.siren.federate.core.planner.physical.ProjectField;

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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.MessageSupplier;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.core.IOUtils;

public class InMemoryDataStore implements DataStore {

    /**
     * The outer key is the job id and the inner key is the data id. An inner map is removed as
     * soon as its last entry is deleted, so size reports the jobs that still hold data.
     */
    private final ConcurrentMap<String, ConcurrentMap<String, DataEntry>> entries;

    private static final Logger logger = LogManager.getLogger(InMemoryDataStore.class);

    public InMemoryDataStore() {
        entries = new ConcurrentHashMap<>();
    }

    @Override
    public DataEntry createDataEntry(String jobId, String dataId) {
        // The entry is made inside compute on the job key, so a concurrent delete of the job's last
        // entry cannot drop the job map in between. Repeating the call returns the existing entry.
        DataEntry[] result = new DataEntry[1];
        entries.compute(jobId, (k, dataIndex) -> {
            ConcurrentMap<String, DataEntry> index = dataIndex == null ? new ConcurrentHashMap<>() : dataIndex;
            result[0] = index.computeIfAbsent(dataId, k2 -> new DataEntryImpl(jobId, dataId));
            return index;
        });
        return result[0];
    }

    @Override
    public Optional<DataEntry> findDataEntry(String jobId, String dataId) {
        // Empty when either the job or the data id is unknown.
        return Optional.ofNullable(entries.get(jobId))
                .map((values) -> values.get(dataId));
    }

    @Override
    public List<DataEntry> getAllEntries() {
        // Returns a snapshot list from Stream.toList, which cannot be modified; entries created
        // afterwards are not in it.
        return entries.values()
                .stream()
                .map(Map::values)
                .flatMap(Collection::stream)
                .toList();
    }

    @Override
    public void deleteDataEntry(String jobId, String dataId) {
        // Both levels run inside computeIfPresent, so removing the data id and possibly removing
        // the now empty job map happen atomically for that job key. Nothing happens if the job or
        // the data id is missing.
        entries.computeIfPresent(jobId,
            (k, dataIndex) -> {
                dataIndex.computeIfPresent(dataId,
                    (k2, dataEntry) -> {
                        // A failing release is only logged, and the entry is still dropped from
                        // the map.
                        try {
                            dataEntry.release();
                        } catch (Exception e) {
                            logger.warn((MessageSupplier) () -> logger.getMessageFactory().newMessage("[{}] Release of data entry [{}] failed", jobId, dataEntry), e);
                        }
                        // delete the data id
                        return null;
                    }
                );
                if (dataIndex.isEmpty() == true) {
                    // delete the job id
                    return null;
                }
                return dataIndex;
            }
        );
    }

    @Override
    public void deleteJobEntries(String jobId) {
        // Each deleteDataEntry drops the job key with its last entry, so it is not called from
        // inside a compute on the same key.
        ConcurrentMap<String, DataEntry> dataIndex = entries.get(jobId);
        if (dataIndex != null) {
            logger.debug("Deleting data entries for job: {}", jobId);
            for (String dataId : dataIndex.keySet()) {
                deleteDataEntry(jobId, dataId);
            }
        }
    }

    @Override
    public void release() {
        // Every entry is released with any failures logged, then each inner map and finally the
        // outer map are cleared; unlike deleteDataEntry, this does not go through compute on each
        // job key.
        entries.values().forEach((dataIndex) -> {
            dataIndex.values().forEach(dataEntry -> {
                try {
                    dataEntry.release();
                } catch (Exception e) {
                    logger.warn((MessageSupplier) () -> logger.getMessageFactory().newMessage("[{}] Release of data entry [{}] failed", dataEntry.getJobId(), dataEntry), e);
                }
            });
            dataIndex.clear();
        });
        entries.clear();
    }

    @Override
    public int size() {
        // Counts job ids, not entries: two entries under one job give 1.
        return entries.size();
    }

    private static class DataEntryImpl implements DataEntry {
        private final String jobId;
        private final String dataId;
        /**
         * Only release takes the write lock. Partitions receive this same lock, so their addPacket
         * and context calls cannot run while the entry is being released.
         */
        private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        /**
         * Lets release do its work once; later calls do nothing, and createPartition or
         * findPartition then throw.
         */
        private final AtomicBoolean released = new AtomicBoolean(false);
        /**
         * Replaced by an empty immutable map on release, which is why it is not final.
         */
        private Map<List<String>, DataPartitionImpl> partitions;
        private ProjectField[] fields;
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
        public Set<List<String>> getPartitionPaths() {
            return Collections.unmodifiableSet(partitions.keySet());
        }

        @Override
        public DataPartition createPartition(List<String> path) {
            lock.readLock().lock();
            try {
                if (released.get()) {
                    throw new DataStagingException("Cannot create partition after release.");
                }
                // The partition captures the entry's field array at this moment, so a later
                // setFields does not reach it. computeIfAbsent gives concurrent callers with the
                // same path one shared partition.
                return partitions.computeIfAbsent(path,
                        (k) -> new DataPartitionImpl(k, this.fields, this.lock));
            } finally {
                lock.readLock().unlock();
            }
        }

        @Override
        public Optional<DataPartition> findPartition(List<String> path) {
            lock.readLock().lock();
            try {
                if (released.get()) {
                    throw new DataStagingException("Cannot get partition after release.");
                }
                return Optional.ofNullable(partitions.get(path));
            } finally {
                lock.readLock().unlock();
            }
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
            // Holding the write lock, release waits for any read-locked add or partition creation
            // to finish first.
            lock.writeLock().lock();
            try {
                if (this.released.compareAndSet(false, true)) {
                    // Every partition is released even when some fail. The first failure is kept
                    // and later ones are added to it as suppressed. After the map is cleared, that
                    // failure is rethrown through Guava's Throwables.propagate, which rethrows
                    // runtime exceptions and errors unchanged and wraps checked ones in a
                    // RuntimeException.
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
                    // After release the map is empty and immutable, so getPartitionPaths returns
                    // an empty set.
                    partitions = Collections.emptyMap();
                    if (throwable != null) {
                        throw Throwables.propagate(throwable);
                    }
                }
            } finally {
                lock.writeLock().unlock();
            }
        }

        @Override
        public String toString() {
            // For job "j1" and data "d2" this gives "/j1/d2", the form that appears in the release
            // warnings.
            return String.format("/%s/%s", jobId, dataId);
        }
    }

    private static class DataPartitionImpl implements DataPartition {
        private final List<String> path;
        private final ProjectField[] fields;
        /**
         * The owning entry's lock. This partition only takes its read lock, leaving the write lock
         * to the entry's release.
         */
        private final ReentrantReadWriteLock parentLock;
        private final AtomicBoolean released = new AtomicBoolean(false);
        /**
         * Holds one queue per source, keeping that source's batches in arrival order, and
         * ConcurrentLinkedQueue lets several senders append at once.
         */
        private Map<String, Queue<Batch>> packetsBySource;
        private Map<String, Object> context;

        DataPartitionImpl(List<String> path,
                          ProjectField[] fields,
                          ReentrantReadWriteLock parentEntryLock) {
            this.path = path;
            this.fields = fields;
            this.packetsBySource = new ConcurrentHashMap<>();
            this.context = new ConcurrentHashMap<>();
            this.parentLock = parentEntryLock;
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
            return packetsBySource.keySet().toArray(String[]::new);
        }

        @Override
        public void addPacket(String sourceId, Batch packet) {
            parentLock.readLock().lock();
            try {
                assert sourceId != null;
                if (released.get()) {
                    throw new DataStagingException("Cannot add data packet after release.");
                }
                // The queue is created on the first packet from a source, so getPackets for a
                // source that never sent anything throws instead of returning an empty collection.
                packetsBySource.computeIfAbsent(sourceId, k -> new ConcurrentLinkedQueue<>()).add(packet);
            } finally {
                parentLock.readLock().unlock();
            }
        }

        @Override
        public Collection<Batch> getPackets(String sourceId) {
            assert sourceId != null;
            Queue<Batch> packets = packetsBySource.get(sourceId);
            if (packets == null) {
                throw new DataStagingException("No data packets for source " + sourceId);
            }
            // Returns the live queue rather than a copy, so it keeps growing with later adds.
            return packets;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getOrPutContext(String key, T value) {
            parentLock.readLock().lock();
            try {
                if (released.get()) {
                    throw new DataStagingException("Cannot put or get from context after release.");
                }
                // The first value stored under a key wins: putting A and then B for the same key
                // returns A both times. ConcurrentHashMap rejects a null key or value with a
                // NullPointerException.
                context.putIfAbsent(key, value);
                return (T) context.get(key);
            } finally {
                parentLock.readLock().unlock();
            }
        }

        @Override
        public void release() {
            // Runs once. When called from the entry's release it already runs under the entry's
            // write lock, so no add can interleave with it.
            if (released.compareAndSet(false, true)) {
                try {
                    // Closes every batch of every source in one call and wraps an IOException in
                    // an ElasticsearchException. The finally clears and freezes both maps even
                    // when closing fails.
                    IOUtils.close(packetsBySource.values().stream().flatMap(Collection::stream).toList());
                } catch (IOException e) {
                    throw new ElasticsearchException(e);
                } finally {
                    packetsBySource.clear();
                    packetsBySource = Collections.emptyMap();
                    context.clear();
                    context = Collections.emptyMap();
                }
            }
        }
    }
}
