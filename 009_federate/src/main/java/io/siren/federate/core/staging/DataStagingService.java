/*
 * Stages data packets sent for a job in an in-memory store on this node, grouped by job id, data
 * id, partition path and source id. An entry must first be created with a header. After that,
 * packets are added only when their schema matches that header, and their content is turned into
 * buffer views through the job's buffer manager. Entries are released one at a time through
 * deleteDataEntry, and the whole store is cleared on stop, on close, and when the cluster reports
 * no master node.
 */
package io.siren.federate.core.staging;

import io.siren.federate.core.action.data.packet.DataPacket;
import io.siren.federate.core.memory.buffer.BufferAllocatorService;
import io.siren.federate.core.memory.buffer.BufferView;
import io.siren.federate.core.memory.buffer.JobBufferManager;
import io.siren.federate.core.memory.buffer.RootBufferManager;
import io.siren.federate.core.staging.DataStore.DataEntry;
import io.siren.federate.core.staging.DataStore.DataPartition;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.elasticsearch.cluster.ClusterChangedEvent;
import org.elasticsearch.cluster.ClusterStateListener;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;

public class DataStagingService extends AbstractLifecycleComponent implements ClusterStateListener {

    private final ClusterService clusterService;

    private final DataStoreImpl dataStore;

    private final BufferAllocatorService bufferAllocator;

    @Inject
    public DataStagingService(Settings settings, ClusterService clusterService,
            BufferAllocatorService bufferAllocatorService) {
        super(settings);
        this.clusterService = clusterService;
        this.dataStore = new DataStoreImpl();
        this.bufferAllocator = bufferAllocatorService;
        // Registering in the constructor makes clusterChanged receive cluster state updates for
        // the lifetime of the service.
        this.clusterService.addListener(this);
    }

    public DataStore getDataStore() {
        return dataStore;
    }

    public void createDataEntry(String jobId, String dataId, BufferView header) {
        logger.debug("[{}][{}] Creating new data entry", jobId, dataId);
        // Calling this again for the same ids reuses the existing entry and replaces its header,
        // while partitions created earlier keep the header they were built with.
        DataEntry dataEntry = dataStore.getOrCreateEntry(jobId, dataId);
        dataEntry.setHeader(header);
    }

    public void addDataPacket(String jobId, String dataId, String sourceId, DataPacket packet) {
        // A packet without a path goes to the partition keyed by the empty list.
        List<String> path = packet.getPath().orElse(Collections.emptyList());
        logger.debug("[{}][{}][{}] Adding data packet from [{}]", jobId, dataId,
                path.stream().collect(Collectors.joining("/")), sourceId);
        // Packets are rejected unless createDataEntry ran first for the same job and data id.
        DataEntry dataEntry = dataStore.findEntry(jobId, dataId)
                .orElseThrow(() -> new DataStagingException(
                        "Cannot add packet from [{}]: Data entry [{}][{}] does not exist", sourceId, jobId, dataId));
        if (!schemasMatch(dataEntry.getHeader(), packet.getSchema())) {
            throw new DataStagingException(
                    "The schema of the packet from [{}] differs from the schema of the data entry [{}][{}]", sourceId,
                    jobId, dataId);
        }
        DataPartition dataPartition = dataEntry.getPartition(path);
        // The allocator's root buffer manager is optional; without one the packet cannot be stored
        // and the call fails.
        RootBufferManager rootBufferManager = bufferAllocator.getRootBufferManager().orElseThrow(() -> new DataStagingException("[{}] RootBufferManager cannot be null.", jobId));
        JobBufferManager jobBufferManager = rootBufferManager.getJobBufferManager(jobId);
        BufferView newContent = packet.getContent().toBufferView(jobBufferManager);
        dataPartition.addPacket(sourceId, newContent);
        assert(dataPartition.getPackets(sourceId).size() > 0);
    }

    /**
     * Returns false when either schema is null, so an entry created with a null header accepts no
     * packets. Otherwise the field counts must agree and each field pair must pass the != check;
     * for example, a 3-field header and a 2-field packet schema fail on the count alone.
     */
    private final boolean schemasMatch(BufferView expectedSchema, BufferView schema) {
        if (expectedSchema == null || schema == null) {
            return false;
        }
        if (expectedSchema.getFieldCount() != schema.getFieldCount()) {
            return false;
        }
        for (int i = 0; i < expectedSchema.getFieldCount(); ++i) {
            if (expectedSchema.getField(i) != schema.getField(i)) {
                return false;
            }
        }
        return true;
    }

    public void deleteDataEntry(String jobId, String dataId) {
        RootBufferManager rootBufferManager = bufferAllocator.getRootBufferManager().orElseThrow(() -> new DataStagingException("[{}] RootBufferManager cannot be null.", jobId));
        // Allocated memory is logged before and after removal, so the memory freed by releasing
        // the entry's buffers shows in debug logs.
        logger.debug("[{}][{}] Deleting data entry. Current allocated memory: {}.", jobId, dataId, rootBufferManager.getAllocatedMemory());
        dataStore.removeEntry(jobId, dataId);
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
        // dataStore.size counts jobs, so the store is cleared only when no master is known and at
        // least one job still has entries.
        if (event.state().getNodes().getMasterNode() == null && dataStore.size() > 0) {
            logger.warn("Master node has left: clearing data store");
            dataStore.clear();
        }
    }
}
