/*
 * Applies incoming federate data messages to the local data staging service: adding packets,
 * creating and deleting entries, and marking entries dirty. addPackets first copies local packets
 * into job-owned memory where needed and hands each packet to staging. It then posts a
 * PacketsAdded event on the shared Guava event bus. The other three methods map a request item's
 * job id and data id directly onto one staging call.
 */
package io.siren.federate.core.messaging;

import com.google.common.eventbus.EventBus;

import io.siren.federate.core.action.data.create.CreateDataRequest;
import io.siren.federate.core.action.delete.DeleteDataRequest;
import io.siren.federate.core.action.metadata.UpdateMetadataRequest;
import io.siren.federate.core.action.packet.BucketedDataPacket;
import io.siren.federate.core.action.packet.DataPacket;
import io.siren.federate.core.action.packet.TransferDataRequest;
import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.physical.PhysicalField;
import io.siren.federate.core.staging.DataStagingService;
import io.siren.federate.core.staging.DataStore;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.inject.Inject;

/**
 * Manages the communication end of the federate protocol.
 */
public class MessagingService extends AbstractLifecycleComponent {

    private static final Logger logger = LogManager.getLogger(MessagingService.class);

    private final EventBus eventBus;

    private final DataStagingService dataStagingService;

    private final BufferAllocatorService bufferAllocatorService;

    @Inject
    public MessagingService(EventBus eventBus, DataStagingService dataStagingService, BufferAllocatorService bufferAllocatorService) {
        this.eventBus = eventBus;
        this.dataStagingService = dataStagingService;
        this.bufferAllocatorService = bufferAllocatorService;
    }

    public void addPackets(TransferDataRequest.DataPacketTransferNodeRequest request) {
        String jobId = request.getJobId();
        DataId dataId = request.getDataId();
        String sourceId = request.getSourceId();
        // signal if we need to clean up the packet after we processed it or if the packets will be deallocated somewhere else
        boolean isLocalTransferRequest = !request.getPackets().isWithoutReport();

        BucketedDataPacket packets = null;
        try {
            // For local requests the variable now holds the materialized copy, so that copy is
            // what gets closed on failure.
            packets = allocatePackets(request.getPackets(), jobId);

            for (DataPacket dataPacket : packets.packets()) {
                dataStagingService.addPacket(jobId, dataId.getId(), sourceId, dataPacket);
            }

            // Posted once per request after all its packets are staged, not once per packet.
            eventBus.post(new MessagingEvents.PacketsAdded());
        } catch (Throwable t) {
            // If allocation itself failed, packets is still null and nothing is closed; non-local
            // packets are never closed here.
            if (packets != null && isLocalTransferRequest) {
                packets.close();
            }
            // Any Throwable, including Errors, is rethrown wrapped in an ElasticsearchException
            // with the original as its cause.
            throw new ElasticsearchException("Failed to add packets to the data store", t);
        }
    }

    private BucketedDataPacket allocatePackets(BucketedDataPacket packets, String jobId) throws IOException {
        if (!packets.isWithoutReport()) {
            // local packets are copied into memory allocated for the job
            return packets.materialize(bufferAllocatorService.getJobManager(jobId));
        }
        return packets;
    }

    public void createData(CreateDataRequest.CreateDataItem request) {
        String jobId = request.getJobId();
        DataId dataId = request.getDataId();
        PhysicalField[] fields = request.getFields();

        // Only the id string of the DataId is passed to staging, together with the request's
        // physical fields.
        dataStagingService.createEntry(jobId, dataId.getId(), fields);
    }

    public void deleteData(DeleteDataRequest.DeleteDataItem request) {
        String jobId = request.getJobId();
        DataId dataId = request.getDataId();

        dataStagingService.removeEntry(jobId, dataId.getId());
    }

    public void updateMetadata(UpdateMetadataRequest.UpdateMetadataItem request) {
        DataStore dataStore = dataStagingService.getDataStore();

        String jobId = request.getJobId();
        String dataId = request.getDataId().getId();

        // Marks an existing entry dirty; if the job has no entry for this data id, nothing
        // happens.
        dataStore.findEntry(jobId, dataId).ifPresent(dataEntry -> dataEntry.setDirty(true));
    }

    @Override
    protected void doStart() {
        logger.debug("Messaging service started");
    }

    @Override
    protected void doStop() {
        logger.debug("Messaging service stopped");
    }

    @Override
    protected void doClose() {
        logger.debug("Messaging service closed");
    }
}
