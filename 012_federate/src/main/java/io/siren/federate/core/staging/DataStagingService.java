/*
 * Stages incoming data packets on this node in an in-memory store, grouped by job id, data id,
 * path and source id. A caller first creates an entry with its schema header, then adds packets
 * whose schema must match that header. Each packet's content becomes a buffer from the job's
 * buffer manager. Entries are deleted one at a time. The whole store is cleared when the service
 * stops or closes, or when the cluster state shows no master node.
 */
package io.siren.federate.core.staging;

import io.siren.federate.core.action.data.packet.DataPacket;
import io.siren.federate.core.memory.buffer.Buffer;
import io.siren.federate.core.memory.buffer.BufferAllocatorService;
import io.siren.federate.core.memory.buffer.JobBufferManager;
import io.siren.federate.core.memory.buffer.RootBufferManager;
import io.siren.federate.core.staging.DataStore.DataEntry;
import io.siren.federate.core.staging.DataStore.DataPartition;

import java.util.Collections;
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

    private final static Logger logger = LogManager.getLogger(DataStagingService.class);

    private final ClusterService clusterService;

    private final InMemoryDataStore dataStore;

    private final BufferAllocatorService bufferAllocatorService;

    @Inject
    public DataStagingService(ClusterService clusterService, BufferAllocatorService bufferAllocatorService) {
        this.clusterService = clusterService;
        dataStore = new InMemoryDataStore();
        this.bufferAllocatorService = bufferAllocatorService;
        // Registers itself at construction, so clusterChanged receives cluster state changes for
        // as long as the service exists.
        this.clusterService.addListener(this);
    }

    public String getLocalNodeName() {
        return clusterService.getNodeName();
    }

    public DataStore getDataStore() {
        return dataStore;
    }

    /**
     * Calling again with the same ids reuses the existing entry and replaces its header;
     * partitions created earlier keep the header they were built with.
     */
    public void createDataEntry(String jobId, String dataId, Buffer header) {
        logger.debug("[{}][{}] Creating new data entry", jobId, dataId);
        DataEntry dataEntry = dataStore.getOrCreateDataEntry(jobId, dataId);
        dataEntry.setHeader(header);
    }

    public void addDataPacket(String jobId, String dataId, String sourceId, DataPacket packet) {
        // Packets without a path go to the partition keyed by the empty list.
        List<String> path = packet.getPath().orElse(Collections.emptyList());
        logger.trace("[{}][{}][{}] Adding data packet from [{}]", jobId, dataId, path.stream().collect(Collectors.joining("/")), sourceId);

        // The entry must already exist through createDataEntry; adding a packet never creates one.
        DataEntry dataEntry = dataStore.getDataEntry(jobId, dataId).orElseThrow(
                () -> new DataStagingException("Cannot add packet from [{}]: Data entry [{}][{}] does not exist", sourceId, jobId, dataId));
        if (!isSchemaCompatible(dataEntry.getHeader(), packet.getSchema())) {
            throw new DataStagingException("The schema of the packet from [{}] differs from the schema of the data entry [{}][{}]", sourceId, jobId, dataId);
        }

        // The partition is created before the root buffer manager is looked up. If that lookup
        // throws, the partition stays in the entry without this packet.
        DataPartition dataPartition = dataEntry.getOrCreatePartition(path);

        RootBufferManager rootBufferManager = bufferAllocatorService.getRootBufferManager().orElseThrow(() -> new DataStagingException("[{}] RootBufferManager cannot be null.", jobId));
        JobBufferManager jobBufferManager = rootBufferManager.getJobBufferManager(jobId);
        Buffer newContent = packet.getContent().toBuffer(jobBufferManager);

        dataPartition.addPacket(sourceId, newContent);
        assert (dataPartition.getPackets(sourceId).size() > 0);
    }

    /**
     * Null on either side is incompatible. Otherwise the field counts must match, and fields are
     * then compared position by position; a 3-field header against a 2-field packet schema fails
     * on the count alone.
     */
    private final boolean isSchemaCompatible(Buffer expectedSchema, Buffer schema) {
        if (expectedSchema == null || schema == null) return false;

        if (expectedSchema.getFieldCount() != schema.getFieldCount()) {
            return false;
        }

        for (int i=0; i<expectedSchema.getFieldCount(); i++) {
            if (expectedSchema.getField(i) != schema.getField(i)) {
                return false;
            }
        }

        return true;
    }

    public void deleteDataEntry(String jobId, String dataId) {
        // The root buffer manager must be present even though it is used here only for logging; if
        // it is absent, the exception is thrown and nothing is deleted.
        RootBufferManager rootBufferManager = bufferAllocatorService.getRootBufferManager().orElseThrow(() -> new DataStagingException("[{}] RootBufferManager cannot be null.", jobId));
        logger.debug("[{}][{}] Deleting data entry. Current allocated memory: {}.", jobId, dataId, rootBufferManager.getAllocatedMemory());

        dataStore.deleteDataEntry(jobId, dataId);
        logger.debug("[{}][{}] Data entry deleted. Current allocated memory: {}.", jobId, dataId, rootBufferManager.getAllocatedMemory());
    }

    @Override
    protected void doStart() {
        logger.debug("Data staging service started");
    }

    @Override
    protected void doStop() {
        dataStore.clear();
        logger.debug("Data staging service stopped");
    }

    @Override
    protected void doClose() {
        dataStore.clear();
        logger.debug("Data staging service closed");
    }

    @Override
    public void clusterChanged(ClusterChangedEvent event) {
        // Without a master the store is cleared; the job count check skips the warning and the
        // clear when nothing is staged.
        if (event.state().getNodes().getMasterNode() == null) {
            if (dataStore.getJobCount() > 0) {
                logger.warn("Master node has left: clearing data store");
                dataStore.clear();
            }
        }
    }

}
