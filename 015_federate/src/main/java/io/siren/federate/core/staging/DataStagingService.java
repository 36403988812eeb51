/*
 * Node-level service that stages incoming data packets in an in-memory store, keyed by job id and
 * data id, and releases them again. An entry must exist through createEntry before addPacket can
 * store packets for it. addPacket turns each packet into a batch using the job's buffer allocator
 * and the entry's fields, then files it under the partition for the packet's path and its source.
 * The service listens to cluster state from construction, and drops all staged data when the
 * master node disappears or the service is closed.
 */
package io.siren.federate.core.staging;

import io.siren.federate.core.action.packet.DataPacket;
import io.siren.federate.core.io.data.batch.CollectionInput;
import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.io.memory.JobBufferManager;
import io.siren.federate.core.io.memory.RootBufferManager;
import io.siren.federate.core.planner.physical.PhysicalField;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.cluster.ClusterChangedEvent;
import org.elasticsearch.cluster.ClusterStateListener;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.inject.Inject;

public class DataStagingService extends AbstractLifecycleComponent implements ClusterStateListener {
  private static final Logger logger = LogManager.getLogger(DataStagingService.class);

  private final ClusterService clusterService;
  private final InMemoryDataStore dataStore;
  private final BufferAllocatorService bufferAllocator;

  @Inject
  public DataStagingService(ClusterService clusterService, BufferAllocatorService bufferAllocatorService) {
    this.clusterService = clusterService;
    this.dataStore = new InMemoryDataStore();
    this.bufferAllocator = bufferAllocatorService;
    // Registration happens in the constructor, so cluster events can arrive before doStart is
    // called.
    this.clusterService.addListener(this);
  }

  public String getNodeName() {
    return clusterService.getNodeName();
  }

  public DataStore getDataStore() {
    return dataStore;
  }

  public void createEntry(String jobId, String dataId, PhysicalField[] fields) {
    logger.debug("[{}][{}] Creating new data entry", jobId, dataId);
    DataStore.DataEntry dataEntry = dataStore.getOrCreateEntry(jobId, dataId);
    // Fields are captured by partitions when they are first created, so they must be set before
    // the first packet arrives for this entry.
    dataEntry.setFields(fields);
  }

  public void addPacket(String jobId, String dataId, String sourceId, DataPacket packet) {
    List<String> path = packet.getPath();
    // The message is built lazily, with the path joined by slashes, e.g. ["a","b"] becomes "a/b".
    logger.trace(() -> logger.getMessageFactory().newMessage("[{}][{}][{}] Adding data packet from [{}]", jobId, dataId, path.stream().collect(Collectors.joining("/")), sourceId));
    DataStore.DataEntry dataEntry = dataStore.findEntry(jobId, dataId).orElseThrow(() ->
            new DataStagingException("Cannot add packet from [{}]: Data entry [{}][{}] does not exist", sourceId, jobId, dataId));
    DataStore.DataPartition dataPartition = dataEntry.getOrCreatePartition(path);
    JobBufferManager jobBufferManager = bufferAllocator.getJobManager(jobId);
    // The batch is allocated from this job's allocator, so its memory is accounted to the job
    // until the entry is released.
    CollectionInput newTuples = packet.toBatch(jobBufferManager.getAllocator(), dataEntry.getFields());
    dataPartition.addPacket(sourceId, newTuples);
    assert dataPartition.getPackets(sourceId).size() > 0;
  }

  public void removeEntry(String jobId, String dataId) {
    RootBufferManager rootBufferManager = bufferAllocator.getRootManager()
            .orElseThrow(() -> new DataStagingException("[{}] RootBufferManager cannot be null.", jobId));
    logger.debug("[{}][{}] Deleting data entry. Current allocated memory: {}.", jobId, dataId, rootBufferManager.getAllocatedMemory());
    dataStore.releaseEntry(jobId, dataId);
    logger.debug("[{}][{}] Data entry deleted. Current allocated memory: {}.", jobId, dataId, rootBufferManager.getAllocatedMemory());
  }

  @Override
  protected void doStart() {
    logger.debug("Data staging service started");
  }

  @Override
  protected void doStop() {
  }

  @Override
  protected void doClose() {
    logger.debug("Data staging service closed");
    clusterService.removeListener(this);
    dataStore.clear();
  }

  @Override
  public void clusterChanged(ClusterChangedEvent event) {
    // size counts jobs, so the store is cleared whenever any job holds data and no master node is
    // known.
    if (event.state().getNodes().getMasterNode() == null && dataStore.size() > 0) {
      logger.warn("Master node has left: clearing data store");
      dataStore.clear();
    }
  }
}
