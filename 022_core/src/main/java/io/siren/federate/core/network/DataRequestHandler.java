/*
 * Applies incoming data requests to the local DataStagingService, addressing entries by job id and
 * the data identifier's string id. Create, delete and metadata requests map to staging, unstaging
 * and marking an existing entry available. transferPackets first makes sure the packets have
 * buffers from the job's allocator, then adds each packet under its source id, and then posts a
 * PacketTransferEvent on the EventBus for TransferEventListener subscribers. Lifecycle hooks only
 * log.
 */
package io.siren.federate.core.network;

import com.google.common.eventbus.EventBus;

import io.siren.federate.core.action.data.create.CreateDataAction.CreateDataRequest;
import io.siren.federate.core.action.data.delete.DeleteDataAction.DeleteDataRequest;
import io.siren.federate.core.action.data.metadata.MetadataAction.MetadataRequest;
import io.siren.federate.core.action.data.transfer.DataPacket;
import io.siren.federate.core.action.data.transfer.DataPackets;
import io.siren.federate.core.action.data.transfer.TransferAction;
import io.siren.federate.core.io.data.DataIdentifier;
import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.planner.physical.PhysicalField;
import io.siren.federate.core.staging.DataStagingService;
import io.siren.federate.core.staging.DataStore;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.inject.Inject;

public class DataRequestHandler extends AbstractLifecycleComponent {
    private static final Logger LOGGER = LogManager.getLogger(DataRequestHandler.class);

    private final EventBus eventBus;
    private final DataStagingService dataStagingService;
    private final BufferAllocatorService bufferAllocatorService;

    @Inject
    public DataRequestHandler(EventBus eventBus,
                              DataStagingService dataStagingService,
                              BufferAllocatorService bufferAllocatorService) {
        this.eventBus = eventBus;
        this.dataStagingService = dataStagingService;
        this.bufferAllocatorService = bufferAllocatorService;
    }

    public void createData(CreateDataRequest request) {
        String jobId = request.getJobId();
        DataIdentifier dataId = request.getDataId();
        PhysicalField[] fields = request.getFields();

        dataStagingService.stageData(jobId, dataId.getId(), fields);
    }

    public void transferPackets(TransferAction.TransferRequest request) {
        String jobId = request.getJobId();
        DataIdentifier dataId = request.getDataId();
        String sourceId = request.getSourceId();
        // Packets that arrive unallocated are allocated here, so this handler owns them and must
        // release them if staging fails.
        boolean isLocalTransferRequest = !request.getPackets().isAllocated();

        DataPackets packets =  null;
        try {
            packets = allocatePackets(request.getPackets(), jobId);
            for (DataPacket dataPacket : packets.getPackets()) {
                dataStagingService.addPacket(jobId, dataId.getId(), sourceId, dataPacket);
            }
            // Posted only after every packet has been added, never when adding throws.
            eventBus.post(new DataEvent.PacketTransferEvent());
        } catch (Throwable t) {
            // packets is still null when allocation itself threw, leaving nothing to release;
            // packets that arrived already allocated are left to their owner.
            if (packets != null && isLocalTransferRequest) {
                packets.release();
            }
            // Any Throwable, errors included, is rethrown wrapped, so callers see one exception
            // type.
            throw new ElasticsearchException("Failed to add packets to the data store", t);
        }
    }

    /**
     * Returns the input unchanged when it already has buffers, otherwise the copy allocated with
     * the job's allocator.
     */
    private DataPackets allocatePackets(DataPackets packets, String jobId) throws IOException {
        if (!packets.isAllocated()) {
            return packets.allocate(bufferAllocatorService.getAllocator(jobId));
        }
        return packets;
    }

    public void deleteData(DeleteDataRequest request) {
        String jobId = request.getJobId();
        DataIdentifier dataId = request.getDataId();

        dataStagingService.unstageData(jobId, dataId.getId());
    }

    public void updateMetadata(MetadataRequest request) {
        DataStore dataStore = dataStagingService.getStore();
        String jobId = request.getJobId();
        String dataId = request.getDataId().getId();
        // An unknown job or data id is silently ignored.
        dataStore.findEntry(jobId, dataId)
                .ifPresent(dataEntry -> dataEntry.setAvailable(true));
    }

    @Override
    protected void doStart() {
        LOGGER.debug("Messaging service started");
    }

    @Override
    protected void doStop() {
        LOGGER.debug("Messaging service stopped");
    }

    @Override
    protected void doClose() {
        LOGGER.debug("Messaging service closed");
    }
}
