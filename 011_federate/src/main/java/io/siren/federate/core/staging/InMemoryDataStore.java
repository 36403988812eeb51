/*
 * Keeps staged data in a two-level concurrent map from job id to data id to entry. Each entry
 * holds partitions keyed by a path, and each partition queues tuple batches per source id.
 * Creation and deletion go through compute calls on the outer map, so adding an entry to a job
 * cannot interleave with removing that job's last entry. Deleting an entry, a job or the whole
 * store releases the affected entries, logs any release failure and removes the entries anyway.
 */
package io.siren.federate.core.staging;

import com.google.common.base.Throwables;

import io.siren.federate.core.io.data.batch.TupleBatch;
import io.siren.federate.core.planner.physical.PhysicalField;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.core.IOUtils;

/**
 * Data store held in memory.
 * <p/>
 * This data store is not persisted so all its jobs and datasets will vanish if the cluster is restarted.
 */
public class InMemoryDataStore implements DataStore {

    private final ConcurrentMap<String /* jobId */, ConcurrentMap<String /* dataId */, DataEntry>> entriesByJob =
            new ConcurrentHashMap<>();

    private static final Logger logger = LogManager.getLogger(InMemoryDataStore.class);

    @Override
    public DataEntry getOrCreateEntry(String jobId, String dataId) {
        // A one-slot array carries the entry out of the compute lambda, which must return the
        // per-job map. compute is used rather than computeIfAbsent so that both the map and the
        // entry are created inside the same atomic step.
        var holder = new DataEntry[1];
        entriesByJob.compute(jobId, (k, dataIndex) -> {
            var index = dataIndex != null ? dataIndex : new ConcurrentHashMap<String, DataEntry>();
            holder[0] = index.computeIfAbsent(dataId, k2 -> new DataEntryImpl(jobId, dataId));
            return index;
        });
        return holder[0];
    }

    @Override
    public Optional<DataEntry> findEntry(String jobId, String dataId) {
        return Optional.ofNullable(entriesByJob.get(jobId))
                .map(entries -> entries.get(dataId));
    }

    @Override
    public void deleteEntry(String jobId, String dataId) {
        // Returning null from the inner compute removes the entry even when release threw.
        // Returning null from the outer one drops the job once its last entry is gone, which
        // lowers jobCount.
        entriesByJob.computeIfPresent(jobId, (k, dataIndex) -> {
            dataIndex.computeIfPresent(dataId, (k2, dataEntry) -> {
                try {
                    dataEntry.release();
                } catch (Exception e) {
                    logger.warn(() -> logger.getMessageFactory().newMessage("[{}] Release of data entry [{}] failed",
                            jobId, dataEntry), e);
                }
                return null;
            });
            if (dataIndex.isEmpty()) {
                return null;
            }
            return dataIndex;
        });
    }

    @Override
    public void deleteJobEntries(String jobId) {
        entriesByJob.computeIfPresent(jobId, (k, dataIndex) -> {
            logger.debug("Deleting data entries for job: {}", jobId);
            for (DataEntry dataEntry : dataIndex.values()) {
                try {
                    dataEntry.release();
                } catch (Exception e) {
                    logger.warn(() -> logger.getMessageFactory().newMessage("[{}] Release of data entry [{}] failed",
                            jobId, dataEntry), e);
                }
            }
            // The job's map is emptied and then removed by returning null, so later lookups for
            // the job find nothing.
            dataIndex.clear();
            return null;
        });
    }

    @Override
    public void clear() {
        // Release failures are logged per entry, so one failing entry does not stop the rest from
        // being released.
        entriesByJob.values()
                .forEach(dataIndex -> {
                    dataIndex.values().forEach(dataEntry -> {
                        try {
                            dataEntry.release();
                        } catch (Exception e) {
                            logger.warn(() -> logger.getMessageFactory().newMessage("[{}] Release of data entry [{}] failed",
                                    dataEntry.getJobId(), dataEntry), e);
                        }
                    });
                    dataIndex.clear();
                });
        entriesByJob.clear();
    }

    @Override
    public int jobCount() {
        return entriesByJob.size();
    }

    private static class DataEntryImpl implements DataEntry {

        private final String jobId;
        private final String dataId;
        /**
         * Keyed by the path list, so lookups rely on List equality: any list holding the same
         * strings in the same order reaches the same partition.
         */
        private final ConcurrentMap<List<String>, DataPartitionImpl> partitions;
        private PhysicalField[] fields;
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
        public DataPartition getOrCreatePartition(List<String> path) {
            // The partition takes the fields as they are at creation; a later setFields does not
            // reach partitions already made.
            return partitions.computeIfAbsent(path, k -> new DataPartitionImpl(k, this.fields));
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
        public void setFields(PhysicalField[] fields) {
            this.fields = fields;
        }

        @Override
        public PhysicalField[] getFields() {
            return fields;
        }

        @Override
        public void release() {
            // Every partition is released even if some fail. The first failure is kept, later ones
            // are attached as suppressed, and partitions are cleared before the failure is
            // rethrown.
            Throwable throwable = null;
            for (var partition : partitions.values()) {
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
                // Guava's propagate rethrows unchecked throwables as they are and wraps checked
                // ones in a RuntimeException.
                throw Throwables.propagate(throwable);
            }
        }

        @Override
        public String toString() {
            return String.format("/%s/%s", this.jobId, this.dataId);
        }
    }

    private static class DataPartitionImpl implements DataPartition {
        private final List<String> path;
        private final PhysicalField[] fields;
        /**
         * Per-source queues keep packets in arrival order and accept concurrent adds.
         */
        private final ConcurrentMap<String, Queue<TupleBatch>> packetsBySource;
        private final ConcurrentMap<String, Object> attributes;

        DataPartitionImpl(List<String> path, PhysicalField[] fields) {
            this.path = path;
            this.fields = fields;
            this.packetsBySource = new ConcurrentHashMap<>();
            this.attributes = new ConcurrentHashMap<>();
        }

        @Override
        public PhysicalField[] getFields() {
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
        public void addPacket(String sourceId, TupleBatch packet) {
            assert sourceId != null;
            packetsBySource
                    .computeIfAbsent(sourceId, k -> new ConcurrentLinkedQueue<>())
                    .add(packet);
        }

        @Override
        public Collection<TupleBatch> getPackets(String sourceId) {
            assert sourceId != null;
            var packets = packetsBySource.get(sourceId);
            // Asking for a source that never sent a packet is an error rather than an empty
            // result. The queue returned is the live one.
            if (packets == null) {
                throw new DataStagingException("No data packets for source " + sourceId);
            }
            return packets;
        }

        @Override
        public <T> T getOrPutAttribute(String key, T value) {
            // putIfAbsent followed by get returns whichever value is stored, so the first default
            // sticks: a later call with a different default gets the first value.
            // ConcurrentHashMap rejects null, so a null default throws.
            attributes.putIfAbsent(key, value);
            return (T) attributes.get(key);
        }

        @Override
        public void release() {
            try {
                // Closes the batches of every source. An IOException becomes an
                // ElasticsearchException, and both maps are cleared in finally, so the partition
                // ends empty either way.
                IOUtils.close(() -> packetsBySource.values().stream()
                        .flatMap(Collection::stream)
                        .iterator());
            } catch (IOException e) {
                throw new ElasticsearchException(e);
            } finally {
                packetsBySource.clear();
                attributes.clear();
            }
        }
    }
}
