package io.siren.federate.core.transfer;

import io.siren.federate.core.cluster.metadata.UpdateMetadataRequest;
import io.siren.federate.core.data.DataException;
import io.siren.federate.core.data.DataStagingService;
import io.siren.federate.core.data.action.create.CreateDataRequest;
import io.siren.federate.core.data.action.delete.DeleteDataRequest;
import io.siren.federate.core.data.transfer.DataPacket;
import io.siren.federate.core.data.transfer.TransferDataRequest;

import org.elasticsearch.common.inject.Inject;

/**
 * Applies on this node the data requests of a job to the data staged by the
 * {@link DataStagingService}: creation and deletion of a data entry, packets received for it, and
 * the update of its metadata.
 */
public class DataTransferService {

    private final DataStagingService dataStagingService;

    @Inject
    public DataTransferService(DataStagingService dataStagingService) {
        this.dataStagingService = dataStagingService;
    }

    public void create(CreateDataRequest.CreateDataNodeRequest request) {
        dataStagingService.createDataEntry(request.getJobId(), request.getDataId().getIdentifier(), request.getFields());
    }

    public void delete(DeleteDataRequest.DeleteDataNodeRequest request) {
        dataStagingService.deleteDataEntry(request.getJobId(), request.getDataId().getIdentifier());
    }

    /**
     * Adds every packet of the request to the data entry, which must exist.
     */
    public void addDataPacket(TransferDataRequest.TransferDataNodeRequest request) {
        for (DataPacket packet : request.getDataPacket().packets()) {
            dataStagingService.addPacket(request.getJobId(), request.getDataId().getIdentifier(), request.getSourceId(), packet);
        }
    }

    /**
     * Marks the data entry, which must exist, as truncated.
     */
    public void updateMetadata(UpdateMetadataRequest.UpdateMetadataNodeRequest request) {
        final String dataId = request.getDataId().getIdentifier();
        dataStagingService.getDataStore().findEntry(request.getJobId(), dataId)
                .orElseThrow(() -> new DataException("Cannot update metadata: Data entry [{}][{}] does not exist",
                        request.getJobId(), dataId))
                .setTruncated(true);
    }
}
