package io.siren.federate.core.staging;

import io.siren.federate.core.data.transfer.DataPacket;
import io.siren.federate.core.memory.BufferAllocatorService;
import io.siren.federate.core.memory.ByteView;
import io.siren.federate.core.memory.JobBufferManager;
import io.siren.federate.core.memory.RootBufferManager;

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

/**
 * Data staging service for storing remote data in memory.
 * The data is stored in hierarchy:
 * <pre>
 *   root
 *     job-1
 *       &lt;data-entry-id-1&gt;
 *         schema
 *         partition-1
 *           idx1
 *         partition-2
 *           idx1
 *         partition-3
 *           idx1
 *       &lt;data-entry-id-2&gt;
 *         schema
 *         partition-1
 *           partition-2
 *             idx2
 *             idx3
 *             idx4
 *           partition-1
 *             idx2
 *             idx3
 *   job-2
 * </pre>
 */
public class DataStagingService extends AbstractLifecycleComponent implements ClusterStateListener {

    private final static Logger logger = LogManager.getLogger(DataStagingService.class);
    private final ClusterService clusterService;
    private final DataStoreImpl dataStore;
    private final BufferAllocatorService bufferAllocatorService;

    @Inject
    public DataStagingService(ClusterService clusterService, BufferAllocatorService bufferAllocatorService) {
        this.clusterService = clusterService;
        this.dataStore = new DataStoreImpl();
        this.bufferAllocatorService = bufferAllocatorService;
        // dataStore is assigned before registering, so clusterChanged can already use it if an
        // event arrives as soon as the listener is added.
        this.clusterService.addListener(this);
    }

    public String getNodeName() {
        return clusterService.getNodeName();
    }

    public DataStore getDataStore() {
        return dataStore;
    }

    /**
     * Adds data entry to the data store. Each data entry consists of partitions that contain actual data packets.
     * Every data entry holds one schema shared by all packets.
     * @param jobId job id
     * @param dataId data id
     * @param header data header
     */
    public void createDataEntry(String jobId, String dataId, ByteView header) {
        logger.debug("[{}][{}] Creating new data entry", jobId, dataId);
        // A repeated jobId/dataId pair returns the existing entry and only replaces its header.
        // Partitions created earlier keep the header they captured.
        DataStore.DataEntry dataEntry = dataStore.getOrCreateEntry(jobId, dataId);
        dataEntry.setHeader(header);
    }

    /**
     * Adds data packet to the data store. Data packet is characterized by jobId, dataId and a list of partition keys.
     * Partition keys are in a hierarchical relationship. Data packet partition keys are equal to:
     * <pre>
     * List{partition_key_column_1_value, partition_key_column_1_value, ..., partition_key_column_n_value}
     * </pre>
     *
     * Data packets received from a single source form a queue stored as a value of hash map which
     * has the source as the key, e.g.:
     * <pre>
     * DataPartition {
     *   Map &lt;
     *     source_address (String),
     *     Queue{packet_1, packet_2, .... packet_m}
     *   &gt;
     * }
     * </pre>
     *
     * @param jobId job id
     * @param dataId data id
     * @param sourceId sender of the packet
     * @param dataPacket input data packet
     */
    public void addPacket(String jobId, String dataId, String sourceId, DataPacket dataPacket) {
        // A packet without a path goes to the partition keyed by the empty list.
        List<String> path = dataPacket.getPath().orElse(Collections.emptyList());

        logger.trace("[{}][{}][{}] Adding data packet from [{}]",
                jobId, dataId, path.stream().collect(Collectors.joining("/")), sourceId);

        // createDataEntry must run first for this job and data id; packets for an unknown entry
        // are rejected.
        DataStore.DataEntry dataEntry = this.dataStore.findEntry(jobId, dataId).orElseThrow(() ->
                new DataStagingException("Cannot add packet from [{}]: Data entry [{}][{}] does not exist", sourceId,
                        jobId, dataId));

        // The schema is checked before the partition is looked up, so a rejected packet never
        // creates an empty partition.
        if (!hasMatchingSchema(dataEntry.getHeader(), dataPacket.getSchema())) {
            throw new DataStagingException("The schema of the packet from [{}] differs from the schema of the data entry [{}][{}]",
                    sourceId, jobId, dataId);
        }

        DataStore.DataPartition dataPartition = dataEntry.getOrCreatePartition(path);

        RootBufferManager rootBufferManager = bufferAllocatorService.getManagerOptional().orElseThrow(() ->
                new DataStagingException("[{}] RootBufferManager cannot be null.", jobId));
        JobBufferManager jobBufferManager = rootBufferManager.getJobManager(jobId);
        // The store keeps this copy, allocated through the job's buffer manager, rather than the
        // packet's own content; partition release frees this copy.
        ByteView newContent = dataPacket.getContent().withManager(jobBufferManager);

        dataPartition.addPacket(sourceId, newContent);

        assert dataPartition.getPackets(sourceId).size() > 0;
    }

    /**
     * Compares byte by byte. Null on either side counts as a mismatch, so an entry whose header
     * was never set rejects every packet. Two 12-byte views that differ in one byte give false.
     */
    private final boolean hasMatchingSchema(ByteView expectedSchema, ByteView schema) {
        if ((expectedSchema == null) || (schema == null)) {
            return false;
        }

        if (expectedSchema.capacity() != schema.capacity()) {
            return false;
        }

        for (int i = 0; i < expectedSchema.capacity(); i++) {
            if (expectedSchema.getByte(i) != schema.getByte(i)) {
                return false;
            }
        }

        return true;
    }

    public void deleteDataEntry(String jobId, String dataId) {
        RootBufferManager rootBufferManager = this.bufferAllocatorService.getManagerOptional().orElseThrow(() ->
                new DataStagingException("[{}] RootBufferManager cannot be null.", jobId));

        // Allocated memory is logged before and after the delete, so the amount freed shows in the
        // debug log.
        logger.debug("[{}][{}] Deleting data entry. Current allocated memory: {}.",
                jobId,
                dataId,
                rootBufferManager.getAllocatedMemory());
        this.dataStore.deleteEntry(jobId, dataId);
        logger.debug("[{}][{}] Data entry deleted. Current allocated memory: {}.",
                jobId,
                dataId,
                rootBufferManager.getAllocatedMemory());
    }

    @Override
    protected void doStart() {
        logger.debug("Data staging service started");
    }

    @Override
    protected void doStop() {
        // Stop and close both release all staged data.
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
        // Clears the data store when the cluster has no master node.
        if ((event.state().getNodes().getMasterNode() == null) && (dataStore.jobCount() > 0)) {
            // The jobCount check means a cluster without a master warns only while data is staged.
            logger.warn("Master node has left: clearing data store");
            dataStore.clear();
        }
    }
}
