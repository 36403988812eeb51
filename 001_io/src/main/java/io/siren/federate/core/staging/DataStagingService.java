/*
 * Stages data packets for running jobs in memory on the local node, keyed by job id and data id,
 * and drops all staged data when the cluster loses its master. createDataEntry must run before
 * addPacket for the same job and data id, because addPacket throws DataStagingException when the
 * entry is missing. addPacket turns each packet into a tuple batch allocated from the job's buffer
 * manager and files it under the partition named by the packet's path. On a cluster change with no
 * master, local federate tasks are cancelled first, and then the store is cleared and the root
 * buffer manager is recreated.
 */
package io.siren.federate.core.staging;

import io.siren.federate.core.action.data.transfer.DataPacket;
import io.siren.federate.core.io.tuple.batch.TupleBatch;
import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.io.memory.BufferManager;
import io.siren.federate.core.io.memory.JobBufferManager;
import io.siren.federate.core.io.memory.RootBufferManager;
import io.siren.federate.core.planner.physical.PhysicalField;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.util.IOUtils;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.cluster.node.tasks.cancel.CancelTasksAction;
import org.elasticsearch.action.admin.cluster.node.tasks.cancel.CancelTasksRequestBuilder;
import org.elasticsearch.action.admin.cluster.node.tasks.cancel.CancelTasksResponse;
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
    private final BufferAllocatorService bufferAllocatorService;

    @Inject
    public DataStagingService(final ClusterService clusterService,
                              final BufferAllocatorService bufferAllocatorService,
                              final Client client) {
        this.clusterService = clusterService;
        this.client = client;
        this.dataStore = new InMemoryDataStore();
        this.bufferAllocatorService = bufferAllocatorService;
        // Registering in the constructor means cluster events can arrive before doStart; doClose
        // is where the listener is removed again.
        this.clusterService.addListener(this);
    }

    public String getNodeName() {
        return this.clusterService.getNodeName();
    }

    public DataStore getDataStore() {
        return this.dataStore;
    }

    public void createDataEntry(final String jobId, final String dataId, final PhysicalField[] fields) {
        logger.debug("[{}][{}] Creating new data entry", jobId, dataId);
        // An existing entry is returned as is, so a second call for the same ids overwrites its
        // fields.
        DataStore.DataEntry dataEntry = this.dataStore.getOrCreateEntry(jobId, dataId);
        dataEntry.setFields(fields);
    }

    public void addPacket(final String jobId, final String dataId, final String sourceId, final DataPacket packet) {
        List<String> path = packet.getPath();
        logger.trace(() -> logger.getMessageFactory().newMessage("[{}][{}][{}] Adding data packet from [{}]", jobId, dataId,
                path.stream().collect(Collectors.joining("/")), sourceId));

        // Fails before any batch is allocated, so a missing entry leaks no buffer memory.
        DataStore.DataEntry dataEntry = this.dataStore.findEntry(jobId, dataId)
            .orElseThrow(() -> new DataStagingException("Cannot add packet from [{}]: Data entry [{}][{}] does not exist", sourceId, jobId, dataId));

        DataStore.DataPartition dataPartition = dataEntry.getOrCreatePartition(path);
        JobBufferManager jobBufferManager = bufferAllocatorService.getJobBufferManager(jobId);

        // The entry's fields must already be set by createDataEntry; the batch memory comes from
        // this job's allocator, so it counts against the job.
        TupleBatch newTuples = packet.toTupleBatch(jobBufferManager.getAllocator(), dataEntry.getFields());
        // If the partition refuses the batch, for example because the entry was released in
        // between, nothing owns it, so it is closed here to return its buffers before the error is
        // rethrown.
        try {
            dataPartition.addPacket(sourceId, newTuples);
            assert dataPartition.getPackets(sourceId).size() > 0;
        } catch (Throwable t) {
            IOUtils.closeWhileHandlingException(newTuples);
            throw t;
        }
    }

    public void deleteDataEntry(String jobId, String dataId) {
        // Throws before anything is removed when no root buffer manager exists.
        RootBufferManager rootBufferManager = bufferAllocatorService.getBufferManager()
                .orElseThrow(() -> new DataStagingException("[{}] RootBufferManager cannot be null.", jobId));

        logger.debug("[{}][{}] Deleting data entry. Current allocated memory: {}.", jobId, dataId, rootBufferManager.getMemoryStats());
        dataStore.removeEntry(jobId, dataId);
        logger.debug("[{}][{}] Data entry deleted. Current allocated memory: {}.", jobId, dataId, rootBufferManager.getMemoryStats());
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
        // Clearing releases every partition, which closes all staged batches and frees their
        // buffers.
        this.dataStore.clear();
    }

    @Override
    public void clusterChanged(ClusterChangedEvent clusterChangedEvent) {
        // Acts only when no master is known and there is something to drop: at least one job in
        // the store, or nonzero memory on the root buffer manager, with an absent manager counting
        // as 0. With 0 jobs and 0 memory, further masterless events do nothing, so cancellation is
        // not resent.
        if (clusterChangedEvent.state().getNodes().getMasterNode() == null &&
                (this.dataStore.jobCount() > 0 || this.bufferAllocatorService.getBufferManager().map(BufferManager::getMemoryStats).orElse(0L) != 0)) {
            // Master has left the cluster, terminate all running federate actions
            new CancelTasksRequestBuilder(client, CancelTasksAction.INSTANCE)
                    .waitForCompletion(true)
                    .setNodesIds(clusterService.localNode().getId())
                    .setActions("*federate*")
                    .execute(new ActionListener<CancelTasksResponse>() {
                        // waitForCompletion makes the response wait for the cancelled tasks, so
                        // they stop using buffers before the cleanup; cleanup runs on both success
                        // and failure, so state is dropped even when cancellation fails.
                        @Override
                        public void onResponse(CancelTasksResponse cancelTasksResponse) {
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
        try {
            // The finally block recreates the buffer manager even if releasing some entry throws.
            dataStore.clear();
        } finally {
            this.bufferAllocatorService.recreateBufferManager();
        }
    }

}
