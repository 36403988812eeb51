/*
 * Applies incoming data-store requests on this node to DataStagingService. Create and delete add
 * or remove an entry keyed by job id and data identifier. Transfer adds each received packet to
 * the entry, then posts a DataPacketTransferMessage on the shared event bus. A metadata update
 * marks an existing entry as truncated. The lifecycle hooks only log.
 */
package io.siren.federate.core.network;

import com.google.common.eventbus.EventBus;

import io.siren.federate.core.action.data.create.CreateDataRequest;
import io.siren.federate.core.action.data.delete.DeleteDataRequest;
import io.siren.federate.core.action.data.metadata.UpdateMetadataRequest;
import io.siren.federate.core.action.data.transfer.BucketedDataPacket;
import io.siren.federate.core.action.data.transfer.DataPacket;
import io.siren.federate.core.action.data.transfer.TransferDataRequest;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.planner.physical.ProjectField;
import io.siren.federate.core.staging.DataStagingService;
import io.siren.federate.core.staging.DataStore;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.inject.Inject;

public class DataStoreRequestHandler extends AbstractLifecycleComponent {
    private static final Logger LOGGER = LogManager.getLogger(DataStoreRequestHandler.class);

    private final EventBus eventBus;
    private final DataStagingService dataStagingService;
    private final BufferAllocatorService bufferAllocatorService;

    @Inject
    public DataStoreRequestHandler(EventBus eventBus, DataStagingService dataStagingService, BufferAllocatorService bufferAllocatorService) {
        this.eventBus = eventBus;
        this.dataStagingService = dataStagingService;
        this.bufferAllocatorService = bufferAllocatorService;
    }

    /**
     * Registers an entry for the job and data identifier that carries the projected fields of the
     * data.
     */
    public void handleCreate(CreateDataRequest.Request request) {
        final String jobId = request.getJobId();
        final DataId dataId = request.getDataId();
        final ProjectField[] fields = request.getFields();

        dataStagingService.createDataEntry(jobId, dataId.getIdentifier(), fields);
    }

    public void handleTransfer(TransferDataRequest.DataPacketTransferNodeRequest request) {
        final String jobId = request.getJobId();
        final DataId dataId = request.getDataId();
        final String sourceId = request.getSourceId();
        // The isReportMissing flag decides both whether ensureAllocated serializes the packets and
        // whether the failure path releases them, so the two decisions always agree.
        final boolean isLocalTransferRequest = !request.getPackets().isReportMissing();

        BucketedDataPacket packets = null;
        try {
            packets = ensureAllocated(request.getPackets(), jobId);
            for (DataPacket dataPacket : packets.packets()) {
                dataStagingService.addDataPacket(jobId, dataId.getIdentifier(), sourceId, dataPacket);
            }

            // The message is posted only after every packet was added, and its job and data ids
            // are left unset.
            eventBus.post(new TransferMessage.DataPacketTransferMessage());
        } catch (Throwable t) {
            // On failure, the packets of a local transfer are released here.
            if (packets != null && isLocalTransferRequest) {
                packets.release2();
            }

            // Any Throwable, including an Error, is rethrown as an ElasticsearchException, so
            // callers see a single failure type. The packets are released only if ensureAllocated
            // returned, because otherwise packets is still null.
            throw new ElasticsearchException("Failed to add packets to the data store", t);
        }
    }

    /**
     * When the report is not missing, the packets are serialized into buffers of the job's
     * allocator manager. Otherwise the received packets are returned unchanged.
     */
    private BucketedDataPacket ensureAllocated(BucketedDataPacket packets, String jobId) throws IOException {
        if (!packets.isReportMissing()) {
            return packets.serialize(bufferAllocatorService.getJobManager(jobId));
        } else {
            return packets;
        }
    }

    public void handleDelete(DeleteDataRequest.Request request) {
        final String jobId = request.getJobId();
        final DataId dataId = request.getDataId();

        dataStagingService.deleteDataEntry(jobId, dataId.getIdentifier());
    }

    /**
     * Does nothing if no entry matches. It only ever sets the truncated flag to true and never
     * clears it.
     */
    public void handleMetadataUpdate(UpdateMetadataRequest.Request request) {
        final DataStore dataStore = dataStagingService.getDataStore();

        final String jobId = request.getJobId();
        final String dataId = request.getDataId().getIdentifier();
        dataStore.findDataEntry(jobId, dataId).ifPresent(dataEntry -> {
            dataEntry.setTruncated(true);
        });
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
