/*
 * Keeps staged data in nested concurrent maps, from job id to data id to entry, with each entry
 * mapping paths to partitions and each partition mapping source ids to packet queues. Every
 * release path closes the buffers of the packets before removing the maps that hold them. Release
 * failures are logged for entries, or collected and rethrown for partitions, so the remaining
 * items are still released.
 */
package io.siren.federate.core.staging;

import com.google.common.base.Throwables;

import io.siren.federate.core.io.data.batch.CollectionInput;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.core.IOUtils;

/**
 *
 * <pre>
 * /job:id
 *      /source:datagroup
 *              /source:path
 *              /source:path
 *              /source:path
 *      /source:datagroup
 * </pre>
 */
public class InMemoryDataStore implements DataStore {

  /**
   * The outer map's per-job compute calls serialize entry creation and release for the same job.
   */
  private final ConcurrentMap<String, ConcurrentMap<String, DataEntry>> entries = new ConcurrentHashMap<>();

  private static final Logger logger = LogManager.getLogger(InMemoryDataStore.class);

  @Override
  public DataEntry getOrCreateEntry(String jobId, String dataId) {
    // A one-element array carries the entry out of the compute lambda, which must return the inner
    // map instead.
    DataEntry[] entry = new DataEntry[1];
    entries.compute(jobId, (key, dataIndex) -> {
      ConcurrentMap<String, DataEntry> index = dataIndex != null ? dataIndex : new ConcurrentHashMap<>();
      entry[0] = index.computeIfAbsent(dataId, k -> new DataEntryImpl(jobId, dataId));
      return index;
    });
    return entry[0];
  }

  @Override
  public Optional<DataEntry> findEntry(String jobId, String dataId) {
    // Empty when either the job or the data id is unknown.
    return Optional.ofNullable(entries.get(jobId))
            .map(dataEntries -> dataEntries.get(dataId));

  }

  @Override
  public List<DataEntry> listEntries() {
    return entries.values().stream()
            .map(Map::values)
            .flatMap(Collection::stream)
            .toList();
  }

  @Override
  public void releaseEntry(String jobId, String dataId) {
    entries.computeIfPresent(jobId, (key, dataIndex) -> {
      dataIndex.computeIfPresent(dataId, (innerKey, dataEntry) -> {
        try {
          dataEntry.release();
        } catch (Exception e) {
          // Log the exception and continue
          logger.warn(() -> logger.getMessageFactory().newMessage(
                  "[{}] Release of data entry [{}] failed", jobId, dataEntry), e);
        }
        return null; // Delete the data entry
      });
      // Dropping a job's map once it is empty keeps size() equal to the number of jobs that still
      // hold entries.
      if (dataIndex.isEmpty()) {
        return null; // Delete the data index
      }
      return dataIndex;
    });
  }

  @Override
  public void releaseJob(String jobId) {
    entries.computeIfPresent(jobId, (key, dataIndex) -> {
      logger.debug("Deleting data entries for job: {}", jobId);
      for (DataEntry dataEntry : dataIndex.values()) {
        try {
          dataEntry.release();
        } catch (Exception e) {
          logger.warn(() -> logger.getMessageFactory().newMessage(
                  "[{}] Release of data entry [{}] failed", jobId, dataEntry), e);
        }
      }
      dataIndex.clear();
      // Returning null removes the job from the outer map once all of its entries have been
      // released.
      return null; // Delete the data index
    });
  }

  @Override
  public void clear() {
    // Each entry's buffers are released before the maps are emptied. A failed release is logged,
    // and the entries after it are still released.
    entries.forEach((jobId, dataIndex) -> {
      dataIndex.values().forEach(dataEntry -> {
        try {
          dataEntry.release();
        } catch (Exception e) {
          logger.warn(() -> logger.getMessageFactory().newMessage(
                  "[{}] Release of data entry [{}] failed", jobId, dataEntry), e);
        }
      });
      dataIndex.clear();
    });
    entries.clear();
  }

  @Override
  public int size() {
    return entries.size();
  }

  private static class DataEntryImpl implements DataEntry {
    private final String jobId;
    private final String dataId;

    /**
     * Keys are path lists compared element by element, so a freshly built ["a","b"] finds the same
     * partition.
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
    public Set<List<String>> getPaths() {
      return Collections.unmodifiableSet(partitions.keySet());
    }

    @Override
    public DataPartition getOrCreatePartition(List<String> path) {
      // The entry's current fields are copied into a new partition only when it is created.
      // Calling setFields afterwards does not affect existing partitions.
      return partitions.computeIfAbsent(path, key -> new DataPartitionImpl(key, fields));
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
    public void setFields(PhysicalField[] fieldArray) {
      this.fields = fieldArray;
    }

    @Override
    public PhysicalField[] getFields() {
      return fields;
    }

    @Override
    public void release() {
      Throwable throwable = null;
      // Every partition is attempted. The first failure is kept, and later ones are attached to it
      // as suppressed exceptions.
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
        // The partitions are cleared before this point, so a failed release still empties the
        // entry. Guava's propagate rethrows runtime exceptions and errors as they are and wraps
        // checked ones.
        throw Throwables.propagate(throwable);
      }
    }

    @Override
    public String toString() {
      return String.format("/%s/%s", jobId, dataId);
    }
  }

  private static class DataPartitionImpl implements DataPartition {

    private final List<String> path;
    private final PhysicalField[] fields;
    private final ConcurrentMap<String, Queue<CollectionInput>> packetsBySource;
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
    public void addPacket(String sourceId, CollectionInput packet) {
      assert sourceId != null;
      // Each source gets its own lock-free queue, so packets from different sources can be added
      // concurrently.
      packetsBySource.computeIfAbsent(sourceId, key -> new ConcurrentLinkedQueue<>()).add(packet);
    }

    @Override
    public Collection<CollectionInput> getPackets(String sourceId) {
      assert sourceId != null;
      Queue<CollectionInput> packets = packetsBySource.get(sourceId);
      if (packets == null) {
        // Asking for a source that never sent a packet is an error rather than an empty
        // collection.
        throw new DataStagingException("No data packets for source " + sourceId);
      }
      return packets;
    }

    @Override
    public <T> T getOrPutAttribute(String attributeName, T value) {
      attributes.putIfAbsent(attributeName, value);
      // Example: storing "x" with 1 and then with 2 returns 1 both times.
      return (T)attributes.get(attributeName);
    }

    @Override
    public void release() {
      try {
        // The lambda is an Iterable over every packet from every source, so IOUtils closes them
        // all and reports failures only after trying each one.
        IOUtils.close(() -> packetsBySource.values().stream()
                .flatMap(Collection::stream)
                .iterator());
      } catch (IOException e) {
        throw new ElasticsearchException(e);
      } finally {
        // Both maps are emptied even when closing a packet fails.
        packetsBySource.clear();
        attributes.clear();
      }
    }
  }
}
