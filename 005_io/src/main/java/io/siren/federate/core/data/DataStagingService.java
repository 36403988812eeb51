/*
 * Stages data packets sent by sources in an in-memory store keyed by job id and data id. Each
 * packet is turned into vectors allocated from the job's buffer allocator. A caller must create
 * the entry with its fields before adding packets: addPacket fails on a missing entry, and a
 * partition copies the entry's fields when it is first created. Entries are freed by
 * deleteDataEntry, by closing the service, or all at once when the cluster reports no master node.
 */
package io.siren.federate.core.data;

import io.siren.federate.core.data.transfer.DataPacket;
import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.io.memory.JobBufferManager;
import io.siren.federate.core.io.memory.RootBufferManager;
import io.siren.federate.core.io.batch.Packet;
import io.siren.federate.core.planner.elasticsearch.ProjectField;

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
    /**
     * Created for each service instance and shared with callers through getDataStore; it is
     * cleared on close or when the master is lost.
     */
    private final InMemoryDataStore dataStore;
    private final BufferAllocatorService bufferAllocator;

    @Inject
    public DataStagingService(ClusterService clusterService, BufferAllocatorService bufferAllocatorService) {
        this.clusterService = clusterService;
        this.dataStore = new InMemoryDataStore();
        this.bufferAllocator = bufferAllocatorService;
        // The listener is registered before the service starts, so clusterChanged may run as soon
        // as the constructor returns.
        clusterService.addListener(this);
    }

    public String getNodeName() {
        return clusterService.getNodeName();
    }

    public DataStore getDataStore() {
        return dataStore;
    }

    public void createDataEntry(String jobId, String dataId, ProjectField[] fields) {
        logger.debug("[{}][{}] Creating new data entry", jobId, dataId);
        DataStore.DataEntry dataEntry = dataStore.createEntry(jobId, dataId);
        // Fields must be set here, before any packet arrives, because each partition takes the
        // entry's fields when it is created and never sees later changes.
        dataEntry.setFields(fields);
    }

    public void addPacket(String jobId, String dataId, String sourceId, DataPacket packet) {
        // The packet key is the partition path: for example, [a, b] is logged as a/b and stored
        // under that list.
        List<String> path = packet.getKey();
        logger.trace("[{}][{}][{}] Adding data packet from [{}]",
            jobId, dataId, path.stream().collect(Collectors.joining("/")), sourceId);
        DataStore.DataEntry dataEntry = dataStore.findEntry(jobId, dataId)
                .orElseThrow(() -> new DataException("Cannot add packet from [{}]: Data entry [{}][{}] does not exist",
                        sourceId, jobId, dataId));
        // A path seen before returns its existing partition, so packets from several sources for
        // one path land together.
        DataStore.DataPartition dataPartition = dataEntry.createPartition(path);
        RootBufferManager rootBufferManager = bufferAllocator.getRootManager()
                .orElseThrow(() -> new DataException("[{}] RootBufferManager cannot be null.", jobId));
        JobBufferManager jobBufferManager = rootBufferManager.getJobManager(jobId);
        // Vectors come from the allocator of this job's buffer manager and are typed by the
        // entry's fields.
        Packet newTuples = packet.transferToVectors(jobBufferManager.getAllocator(), dataEntry.getFields());
        dataPartition.addPacket(sourceId, newTuples);
        assert dataPartition.getPackets(sourceId).size() > 0;
    }

    public void deleteDataEntry(String jobId, String dataId) {
        // With no root manager this throws before deleting, so the entry stays in the store.
        RootBufferManager rootBufferManager = bufferAllocator.getRootManager()
                .orElseThrow(() -> new DataException("[{}] RootBufferManager cannot be null.", jobId));
        // Logging the allocated memory before and after shows how much the release gave back.
        logger.debug("[{}][{}] Deleting data entry. Current allocated memory: {}.", jobId, dataId, rootBufferManager.getAllocatedMemory());
        dataStore.deleteEntry(jobId, dataId);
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
        // Removing the listener first means no later cluster event reaches a closed service.
        clusterService.removeListener(this);
        dataStore.clear();
    }

    @Override
    public void clusterChanged(ClusterChangedEvent event) {
        // A null master node means this node has lost its master, and the staged data of every job
        // is released. Any entry makes size positive, because size counts jobs that hold entries.
        if (event.state().getNodes().getMasterNode() == null && dataStore.size() > 0) {
            logger.warn("Master node has left: clearing data store");
            dataStore.clear();
        }
    }
}
