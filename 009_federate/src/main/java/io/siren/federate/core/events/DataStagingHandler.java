/*
 * Applies incoming data requests to the node's staging service. Each request supplies a job id and
 * a data id, and these key a staged data entry. Entries are created, filled with packets, marked
 * available and deleted through the methods here. After each successful packet batch, an event is
 * posted on the shared event bus so that subscribers can react. The lifecycle hooks only log.
 */
package io.siren.federate.core.events;

import com.google.common.eventbus.EventBus;

import io.siren.federate.core.action.data.create.CreateDataEntryNodesRequest.CreateDataEntryRequest;
import io.siren.federate.core.action.data.registration.DataRegistrationNodesRequest.DataRegistrationRequest;
import io.siren.federate.core.action.data.mark.DataMarkNodesRequest.DataMarkRequest;
import io.siren.federate.core.action.data.transfer.DataPacket;
import io.siren.federate.core.action.data.transfer.DataPacketList;
import io.siren.federate.core.action.data.transfer.DataTransferRequest.DataPacketsRequest;
import io.siren.federate.core.data.model.DataId;
import io.siren.federate.core.data.buffer.BufferView;
import io.siren.federate.core.staging.DataStagingService;
import io.siren.federate.core.staging.DataStore;

import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;

public class DataStagingHandler extends AbstractLifecycleComponent {

    private final EventBus eventBus;

    private final DataStagingService dataStagingService;

    @Inject
    public DataStagingHandler(final Settings settings,
                              final EventBus eventBus,
                              final DataStagingService dataStagingService) {
        super(settings);
        this.eventBus = eventBus;
        this.dataStagingService = dataStagingService;
    }

    /**
     * The schema is handed over as a buffer view, and the entry is keyed by the job id and the
     * plain string form of the data id.
     */
    public void createDataEntry(final CreateDataEntryRequest request) {
        final String jobId = request.getJobId();
        final DataId dataId = request.getDataId();
        final BufferView schema = request.getSchema();
        this.dataStagingService.createDataEntry(jobId, dataId.getId(), schema);
    }

    /**
     * Packets are added one by one, in list order, under the same job, data and source ids.
     */
    public void addDataPackets(final DataPacketsRequest request) {
        final String jobId = request.getJobId();
        final DataId dataId = request.getDataId();
        final String sourceId = request.getSourceId();
        final DataPacketList packets = request.getPacketList();
        try {
            for (final DataPacket dataPacket : packets.getPackets()) {
                this.dataStagingService.addDataPacket(jobId, dataId.getId(), sourceId, dataPacket);
            }
        } finally {
            packets.release();
        }
        // Reached only when every packet was added. If an add throws, the exception propagates and
        // no transfer event is posted.
        this.eventBus.post(new JobDataEvent.DataPacketTransferEvent());
    }

    public void deleteDataEntry(final DataRegistrationRequest request) {
        final String jobId = request.getJobId();
        final DataId dataId = request.getDataId();
        this.dataStagingService.deleteDataEntry(jobId, dataId.getId());
    }

    /**
     * Looks the entry up in the staging service's data store. If no entry matches the job and data
     * id, nothing is marked and no error is raised.
     */
    public void markDataAvailable(final DataMarkRequest request) {
        final DataStore dataStore = this.dataStagingService.getDataStore();
        final String jobId = request.getJobId();
        final String dataId = request.getDataId().getId();
        dataStore.findEntry(jobId, dataId).ifPresent((dataEntry) -> {
            dataEntry.setAvailable(true);
        });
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
