/*
 * Keeps staged data in a two-level concurrent map from job id to data id to entry; each entry maps
 * a partition path to a partition that holds, per source id, a queue of tuple batches. An entry
 * and its partitions share one read-write lock owned by the entry. Adding partitions, packets or
 * context takes the read lock, so these run concurrently. Release takes the write lock and sets a
 * flag, so it waits for in-flight adds, and later adds fail with DataStagingException. Removing
 * entries releases them, closing their batches, and logs release failures instead of throwing.
 */
package io.siren.federate.core.staging;

import com.google.common.base.Throwables;

import io.siren.federate.core.io.tuple.batch.TupleBatch;
import io.siren.federate.core.planner.physical.PhysicalField;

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
    private final ConcurrentMap<String, ConcurrentMap<String, DataEntry>> dataEntries = new ConcurrentHashMap<>();

    private static final Logger logger = LogManager.getLogger(InMemoryDataStore.class);

    @Override
    public DataEntry getOrCreateEntry(String jobId, String dataId) {
        // A one-element array lets the lambda hand out the entry it found or created inside
        // compute.
        DataEntry[] result = new DataEntry[1];
        // Running on the job key through compute makes inner-map creation and entry insertion
        // atomic with the removal methods, which use computeIfPresent on the same key, so a new
        // entry cannot land in an inner map that is being dropped.
        dataEntries.compute(jobId, (k, dataIndex) -> {
            ConcurrentMap<String, DataEntry> index = dataIndex == null ? new ConcurrentHashMap<>() : dataIndex;
            result[0] = index.computeIfAbsent(dataId, k2 -> new InMemoryDataEntry(jobId, dataId));
            return index;
        });
        return result[0];
    }

    @Override
    public Optional<DataEntry> findEntry(String jobId, String dataId) {
        // Empty when either the job or the data id is unknown.
        return Optional.ofNullable(dataEntries.get(jobId)).map(entries -> entries.get(dataId));
    }

    @Override
    public List<DataEntry> listEntries() {
        // Returns an unmodifiable snapshot of the entries at call time; the entries themselves are
        // live objects.
        return dataEntries.values()
                .stream()
                .map(Map::values)
                .flatMap(Collection::stream)
                .toList();
    }

    @Override
    public void removeEntry(String jobId, String dataId) {
        dataEntries.computeIfPresent(jobId, (k, dataIndex) -> {
            // Returning null from the inner compute deletes the entry; a failed release is only
            // logged, so the entry is still removed.
            dataIndex.computeIfPresent(dataId, (k2, dataEntry) -> {
                try {
                    dataEntry.release();
                } catch (Exception e) {
                    logger.warn((MessageSupplier) () -> logger.getMessageFactory().newMessage("[{}] Release of data entry [{}] failed", jobId, dataEntry), e);
                }
                // Remove data entry
                return null;
            });

            // Example: a job with entries a and b keeps its inner map after a is removed, and
            // removing b empties it, so the job key goes too and jobCount drops by one.
            if (dataIndex.isEmpty()) {
                // Remove last data entry: remove job
                return null;
            }

            return dataIndex;
        });
    }

    @Override
    public void removeJobEntries(String jobId) {
        // Releases each entry of the job, logging failures and continuing, then removes the whole
        // job key.
        dataEntries.computeIfPresent(jobId, (k, dataIndex) -> {
            logger.debug("Deleting data entries for job: {}", jobId);
            for (DataEntry dataEntry : dataIndex.values()) {
                try {
                    dataEntry.release();
                } catch (Exception e) {
                    logger.warn((MessageSupplier) () -> logger.getMessageFactory().newMessage("[{}] Release of data entry [{}] failed", jobId, dataEntry), e);
                }
            }
            dataIndex.clear();
            // Remove all data entries
            return null;
        });
    }

    @Override
    public void clear() {
        // Not atomic per job like the remove methods; each entry is released with failures logged,
        // then both map levels are emptied.
        dataEntries.values().forEach(dataIndex -> {
            dataIndex.values().forEach(dataEntry -> {
                try {
                    dataEntry.release();
                } catch (Exception e) {
                    logger.warn((MessageSupplier) () -> logger.getMessageFactory().newMessage("[{}] Release of data entry [{}] failed", dataEntry.getJobId(), dataEntry), e);
                }
            });
            dataIndex.clear();
        });
        dataEntries.clear();
    }

    @Override
    public int jobCount() {
        // Counts job ids, not entries.
        return dataEntries.size();
    }

    private static class InMemoryDataEntry implements DataEntry {

        private final String jobId;
        private final String dataId;
        /**
         * Handed to every partition of this entry, so one write lock in release blocks adds across
         * all of them.
         */
        private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        private final AtomicBoolean released = new AtomicBoolean(false);

        /**
         * Replaced by an immutable empty map on release, so partition paths read empty afterwards.
         */
        private Map<List<String>, InMemoryDataPartition> partitions;
        private PhysicalField[] fields;
        private boolean truncated = false;

        InMemoryDataEntry(String jobId, String dataId) {
            this.jobId = jobId;
            this.dataId = dataId;
            this.partitions = new ConcurrentHashMap<>();
        }

        @Override
        public String getJobId() {
            return this.jobId;
        }

        @Override
        public String getDataId() {
            return this.dataId;
        }

        @Override
        public Set<List<String>> getPartitionPaths() {
            return Collections.unmodifiableSet(partitions.keySet());
        }

        @Override
        public DataPartition getOrCreatePartition(List<String> path) {
            lock.readLock().lock();
            try {
                // Reading the flag under the read lock cannot race with release, which sets it
                // under the write lock.
                if (released.get()) {
                    throw new DataStagingException("Cannot create partition after release.");
                }
                // Each partition captures the fields array at creation, so calling setFields after
                // a partition exists does not change that partition.
                return partitions.computeIfAbsent(path, k -> new InMemoryDataPartition(k, fields, lock));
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
            return this.truncated;
        }

        @Override
        public void setFields(PhysicalField[] fields) {
            this.fields = fields;
        }

        @Override
        public PhysicalField[] getFields() {
            return this.fields;
        }

        @Override
        public void release() {
            lock.writeLock().lock();
            try {
                // compareAndSet makes any second release a no-op.
                if (released.compareAndSet(false, true)) {
                    Throwable throwable = null;
                    // Every partition gets a release attempt; the first failure is kept and later
                    // ones are attached as suppressed.
                    for (InMemoryDataPartition partition : partitions.values()) {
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
                    partitions = Collections.emptyMap();

                    if (throwable != null) {
                        // Unchecked throwables are rethrown as they are, and checked ones are
                        // wrapped in a RuntimeException.
                        throw Throwables.propagate(throwable);
                    }
                }
            } finally {
                lock.writeLock().unlock();
            }

        }

        @Override
        public String toString() {
            return String.format("/%s/%s", jobId, dataId);
        }
    }

    private static class InMemoryDataPartition implements DataPartition {

        private final List<String> path;
        private final PhysicalField[] fields;
        private final ReentrantReadWriteLock parentLock;
        private final AtomicBoolean released = new AtomicBoolean(false);

        private Map<String, Queue<TupleBatch>> packetsBySource;
        private Map<String, Object> context;

        InMemoryDataPartition(List<String> path, PhysicalField[] fields, ReentrantReadWriteLock parentEntryLock) {
            this.path = path;
            this.fields = fields;
            this.packetsBySource = new ConcurrentHashMap<>();
            this.context = new ConcurrentHashMap<>();
            this.parentLock = parentEntryLock;
        }

        @Override
        public PhysicalField[] getFields() {
            return this.fields;
        }

        @Override
        public List<String> getPath() {
            return path;
        }

        @Override
        public String[] getSourceIds() {
            return this.packetsBySource.keySet().toArray(String[]::new);
        }

        @Override
        public void addPacket(String sourceId, TupleBatch packet) {
            parentLock.readLock().lock();
            try {
                assert sourceId != null;
                if (released.get()) {
                    throw new DataStagingException("Cannot add data packet after release.");
                }

                // One queue per source keeps the batches from that source in arrival order.
                this.packetsBySource.computeIfAbsent(sourceId, k -> new ConcurrentLinkedQueue<>()).add(packet);
            } finally {
                parentLock.readLock().unlock();
            }
        }

        @Override
        public Collection<TupleBatch> getPackets(String sourceId) {
            assert sourceId != null;

            // Takes no lock and returns the live queue; an unknown source, or any source after
            // release, throws DataStagingException.
            final Queue<TupleBatch> packets = this.packetsBySource.get(sourceId);
            if (packets == null) {
                throw new DataStagingException("No data packets for source " + sourceId);
            }
            return packets;
        }

        @Override
        public <T> T getOrPutContext(String key, T value) {
            parentLock.readLock().lock();
            try {
                if (released.get()) {
                    throw new DataStagingException("Cannot put or get from context after release.");
                }

                // The first value stored for a key wins: after getOrPutContext("k", A), a call
                // with ("k", B) returns A. The unchecked cast needs every caller of a key to use
                // the same type, and a null key or value fails in ConcurrentHashMap.
                this.context.putIfAbsent(key, value);

                return (T) this.context.get(key);
            } finally {
                parentLock.readLock().unlock();
            }
        }

        @Override
        public void release() {
            // Takes no lock itself; the entry calls it while holding the write lock, which keeps
            // out concurrent adds.
            if (released.compareAndSet(false, true)) {
                try {
                    // The stream is wrapped as an Iterable so every staged batch from every source
                    // is given to close in one call.
                    IOUtils.close(() -> this.packetsBySource.values()
                            .stream()
                            .flatMap(Collection::stream)
                            .iterator());
                } catch (IOException e) {
                    throw new ElasticsearchException(e);
                } finally {
                    // Runs even when closing fails, so the partition never keeps batches or
                    // context after release.
                    this.packetsBySource.clear();
                    this.packetsBySource = Collections.emptyMap();
                    this.context.clear();
                    this.context = Collections.emptyMap();
                }
            }
        }
    }
}
