/*
 * Stages query data on this node. Each job and data id gets an entry in an in-memory store, and
 * that entry's field layout is set once. Packets arriving from sources are then turned into
 * batches in the job's buffer allocator and filed under the partition named by the packet's path.
 * Callers delete entries one at a time, while the whole store is dropped when the service closes
 * or when the cluster reports no master node. In that case the local federate tasks are cancelled
 * first, and only then is the store released and the root buffer manager rebuilt, so running tasks
 * stop before their memory is freed.
 */
package io.siren.federate.core.staging;

import io.siren.federate.core.action.data.transfer.DataPacket;
import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.io.memory.BufferManager;
import io.siren.federate.core.io.memory.JobBufferManager;
import io.siren.federate.core.io.memory.RootBufferManager;
import io.siren.federate.core.io.partition.Batch;
import io.siren.federate.core.planner.physical.ProjectField;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.util.IOUtils;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.cluster.node.tasks.cancel.CancelTasksRequestBuilder;
import org.elasticsearch.action.admin.cluster.node.tasks.list.ListTasksResponse;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.ClusterChangedEvent;
import org.elasticsearch.cluster.ClusterStateListener;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.inject.Inject;

public class DataStagingService extends AbstractLifecycleComponent implements ClusterStateListener {

    private static final Logger logger = LogManager.getLogger(DataStagingService.class);

    private final ClusterService clusterService;
    private final Client client;
    private final InMemoryDataStore dataStore;
    private final BufferAllocatorService bufferAllocator;

    @Inject
    public DataStagingService(ClusterService clusterService, BufferAllocatorService bufferAllocatorService, Client client) {
        this.clusterService = clusterService;
        this.client = client;
        this.dataStore = new InMemoryDataStore();
        this.bufferAllocator = bufferAllocatorService;
        // Registering here means cluster events can reach this object as soon as it exists, before
        // doStart runs.
        this.clusterService.addListener(this);
    }

    public String getNodeName() {
        return clusterService.getNodeName();
    }

    public DataStore getDataStore() {
        return dataStore;
    }

    /**
     * Fields must be set before any packet is added, because each partition keeps the field array
     * it sees when it is created, and toBatch in addDataPacket reads the fields from the entry.
     * Calling this again for the same ids returns the existing entry and replaces its fields,
     * while partitions already made keep the old array.
     */
    public void createDataEntry(String jobId, String dataId, ProjectField[] fields) {
        logger.debug("[{}][{}] Creating new data entry", jobId, dataId);
        DataStore.DataEntry dataEntry = dataStore.createDataEntry(jobId, dataId);
        dataEntry.setFields(fields);
    }

    public void addDataPacket(String jobId, String dataId, String sourceId, DataPacket packet) {
        List<String> path = packet.getPath();
        logger.trace(() -> logger.getMessageFactory().newMessage("[{}][{}][{}] Adding data packet from [{}]",
                jobId, dataId, path.stream().collect(Collectors.joining("/")), sourceId));
        // A packet for an unknown or already deleted entry fails here, before any buffer memory is
        // taken for it.
        DataStore.DataEntry dataEntry = dataStore.findDataEntry(jobId, dataId)
                .orElseThrow(() -> new DataStagingException("Cannot add packet from [{}]: Data entry [{}][{}] does not exist",
                        sourceId, jobId, dataId));
        // Creating the partition before the batch means a released entry throws here without
        // allocating anything. Packets with the same path share one partition.
        DataStore.DataPartition dataPartition = dataEntry.createPartition(path);

        JobBufferManager jobBufferManager = bufferAllocator.getJobManager(jobId);
        // The batch is allocated from the job's own allocator, so its memory counts against that
        // job until the batch is closed.
        Batch newTuples = packet.toBatch(jobBufferManager.getAllocator(), dataEntry.getFields());
        // If addPacket throws, for example because the partition was released in the meantime,
        // nothing else holds the batch, so it is closed in the finally. On success the partition
        // owns it and frees it on release.
        boolean success = false;
        try {
            dataPartition.addPacket(sourceId, newTuples);
            assert dataPartition.getPackets(sourceId).size() > 0;
            success = true;
        } finally {
            if (success == false) {
                IOUtils.closeWhileHandlingException(newTuples);
            }
        }
    }

    public void deleteDataEntry(String jobId, String dataId) {
        // The root manager may be absent, which counts as zero. The manager is only used
        // to log memory before and after.
        RootBufferManager rootBufferManager = bufferAllocator.getRootManager().orElse(null);
        logger.debug("[{}][{}] Deleting data entry. Current allocated memory: {}.", jobId, dataId,
            rootBufferManager == null ? 0L : rootBufferManager.getAllocatedMemory());
        dataStore.deleteDataEntry(jobId, dataId);
        logger.debug("[{}][{}] Data entry deleted. Current allocated memory: {}.", jobId, dataId,
            rootBufferManager == null ? 0L : rootBufferManager.getAllocatedMemory());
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
        // The listener is removed first, so no later cluster event starts a master-loss cleanup
        // after this point.
        clusterService.removeListener(this);
        dataStore.release();
    }

    @Override
    public void clusterChanged(ClusterChangedEvent event) {
        // Cleanup runs only when no master is known and there is something to free: at least one
        // job in the store, or a nonzero allocation on the root manager, where an absent root
        // manager counts as zero.
        if (event.state().getNodes().getMasterNode() == null
                && (dataStore.size() > 0 || bufferAllocator.getRootManager()
                .map(BufferManager::getAllocatedMemory).orElse(0L) != 0)) {
            // Cancels every task on this node whose action name matches *federate* and waits for
            // the tasks to finish, so they stop using buffers before those buffers are freed.
            new CancelTasksRequestBuilder(client)
                .waitForCompletion(true)
                .setNodesIds(clusterService.localNode().getId())
                .setActions("*federate*")
                .execute(new ActionListener<>() {
                    // Cleanup runs whether the cancellation succeeds or fails, so a failed cancel
                    // still frees the staged memory.
                    @Override
                    public void onResponse(ListTasksResponse cancelTasksResponse) {
                        handleMasterLeft();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        handleMasterLeft();
                    }
                });
        }
    }

    private void handleMasterLeft() {
        logger.warn("Master node has left: clearing data store and root buffer allocator");
        // The finally makes sure the root manager is recreated even if releasing an entry throws.
        try {
            dataStore.release();
        } finally {
            bufferAllocator.recreateRootManager();
        }
    }
}
