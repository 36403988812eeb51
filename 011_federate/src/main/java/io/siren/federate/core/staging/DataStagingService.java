/*
 * Stages incoming data packets in an in-memory store, keyed by job and data id. A caller first
 * creates an entry with its fields through initializeDataEntry and then adds packets. Each packet
 * is converted to tuple batches with the job's allocator and queued in the partition named by the
 * packet's path. deleteDataEntry frees one entry. The store is emptied when cluster state shows no
 * master node, and again on close.
 */
package io.siren.federate.core.staging;

import io.siren.federate.core.action.data.transfer.DataTransferPacket;
import io.siren.federate.core.io.memory.AllocatorService;
import io.siren.federate.core.planner.physical.PhysicalField;

import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.cluster.ClusterChangedEvent;
import org.elasticsearch.cluster.ClusterStateListener;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.inject.Inject;

public class DataStagingService extends AbstractLifecycleComponent implements ClusterStateListener {

    private static final Logger LOG = LogManager.getLogger(DataStagingService.class);

    private final ClusterService clusterService;
    private final InMemoryDataStore dataStore;
    private final AllocatorService bufferAllocator;

    @Inject
    public DataStagingService(ClusterService clusterService, AllocatorService bufferAllocatorService) {
        this.clusterService = clusterService;
        this.dataStore = new InMemoryDataStore();
        this.bufferAllocator = bufferAllocatorService;
        // Registered here and removed in doClose, so clusterChanged runs for the whole life of the
        // component.
        this.clusterService.addListener(this);
    }

    public String getLocalNodeName( ) {
        return clusterService.getNodeName();
    }

    public DataStore getDataStore( ) {
        return dataStore;
    }

    public void initializeDataEntry(String jobId, String dataId, PhysicalField[] fields) {
        LOG.debug("[{}][{}] Creating new data entry", jobId, dataId);
        // Fields are set after the entry exists. Partitions copy the entry's fields when they are
        // created, so partitions made before this call keep the earlier value.
        DataStore.DataEntry dataEntry = dataStore.getOrCreateEntry(jobId, dataId);
        dataEntry.setFields(fields);
    }

    public void addPacket(String jobId, String dataId, String sourceId, DataTransferPacket packet) {
        var path = packet.getPath();
        LOG.trace(() -> LOG.getMessageFactory().newMessage("[{}][{}][{}] Adding data packet from [{}]", jobId, dataId,
                path.stream().collect(Collectors.joining("/")), sourceId));

        // A packet for an entry that was never initialized, or was already deleted, fails here
        // with DataStagingException; no entry is created.
        var dataEntry =
                dataStore.findEntry(jobId, dataId).orElseThrow(() -> new DataStagingException("Cannot add packet from [{}]: Data entry [{}][{}] does not exist",
                        sourceId, jobId, dataId));
        var dataPartition = dataEntry.getOrCreatePartition(path);

        var jobBufferManager = bufferAllocator.getJobBufferManager(jobId);
        // Tuples are allocated from the job's own buffer allocator and typed by the entry's
        // fields.
        var newTuples = packet.toTuples(jobBufferManager.getAllocator(), dataEntry.getFields());

        dataPartition.addPacket(sourceId, newTuples);

        assert dataPartition.getPackets(sourceId).size() > 0;
    }

    public void deleteDataEntry(String jobId, String dataId) {
        // A missing root buffer manager aborts the delete before anything is released.
        var rootBufferManager = bufferAllocator.getRootManager().orElseThrow(
                ()-> new DataStagingException("[{}] RootBufferManager cannot be null.", jobId));

        LOG.debug("[{}][{}] Deleting data entry. Current allocated memory: {}.", jobId, dataId,
                rootBufferManager.getAllocatedMemory());

        dataStore.deleteEntry(jobId, dataId);

        LOG.debug("[{}][{}] Data entry deleted. Current allocated memory: {}.", jobId, dataId,
                rootBufferManager.getAllocatedMemory());
    }

    @Override
    protected void doStart() {
        LOG.debug("Data staging service started");
    }

    @Override
    protected void doStop() {
        // NOOP
    }

    @Override
    protected void doClose() {
        LOG.debug("Data staging service closed");
        clusterService.removeListener(this);
        dataStore.clear();
    }

    @Override
    public void clusterChanged(ClusterChangedEvent event) {
        // Acts only while the store holds at least one job; staged data is dropped once the
        // cluster reports no master.
        if (event.state().getNodes().getMasterNode() == null && dataStore.jobCount() > 0) {
            LOG.warn("Master node has left: clearing data store");
            dataStore.clear();
        }
    }
}
