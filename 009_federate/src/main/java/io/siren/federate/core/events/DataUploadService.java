/*
 * Sends data outputs to their target nodes through the data transfer action and reports the
 * outcome as task events on the given publisher. Each upload builds one request, wrapping every
 * output as a packet with its name, schema and format. It then executes the request
 * asynchronously. When the response arrives, node failures are folded into a single exception and
 * handled by the failure path. Both the success and failure paths release the outputs before
 * publishing a response or failure event. Batch uploads first check that every output shares the
 * same job, data and source ids and the same target nodes.
 */
package io.siren.federate.core.events;

import io.siren.federate.core.action.data.DataResponse;
import io.siren.federate.core.action.data.transfer.DataPacket;
import io.siren.federate.core.action.data.transfer.DataPacketList;
import io.siren.federate.core.action.data.transfer.DataTransferAction;
import io.siren.federate.core.action.data.transfer.DataTransferRequest;
import io.siren.federate.core.data.model.DataId;
import io.siren.federate.core.data.model.DataOutput;
import io.siren.federate.core.data.impl.output.SizedDataOutput;
import io.siren.federate.core.task.TaskEvent;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;

public class DataUploadService extends AbstractLifecycleComponent {

    private final Client client;

    @Inject
    public DataUploadService(Settings settings,
                             Client client) {
        super(settings);
        this.client = client;
    }

    /**
     * Uploads a single output. Serialisation errors surface right away as DataUploadException,
     * before anything is sent. Transport errors and node failures arrive later through the
     * listener.
     */
    public void uploadData(final DataOutput data, final EventPublisher listener) {
        final long start = System.nanoTime();
        final DataTransferRequest request = new DataTransferRequest(data.getTargetNodes());
        try {
            // Reading the schema from the buffer view may throw IOException, which is why packet
            // building sits in the try block.
            final DataPacket dataPacket = new DataPacket();
            dataPacket.setName(data.getName());
            dataPacket.setSchema(data.getBufferView().getSchema());
            dataPacket.setFormat(data.getFormat());
            final DataPacketList packets = new DataPacketList();
            packets.add(dataPacket);
            request.setJobId(data.getJobId())
                    .setDataId(data.getDataId())
                    .setSourceId(data.getSourceId())
                    .setPackets(packets);
        } catch (IOException e) {
            throw new DataUploadException("Error while serialising data output payload", e);
        }
        // The listener captures the output and its own start time. Release and event publishing
        // happen in the callback, not when this call returns.
        client.execute(DataTransferAction.INSTANCE, request, new ActionListener<DataResponse>() {

            private final DataOutput dataOutput = data;

            // Taken when the listener is created, after the request is built. The time reported in
            // the response event therefore excludes serialisation.
            private final long startTime = System.nanoTime();

            @Override
            public void onResponse(DataResponse dataTransferResponse) {
                final long end = System.nanoTime();
                logger.debug("[{}][{}] Received data upload response for data {} - took {} ms",
                        data.getSourceId(),
                        data.getJobId(),
                        data.getDataId(),
                        end / 1000000 - startTime / 1000000);
                // Node failures are gathered as suppressed exceptions on one exception and routed
                // once through onFailure, so the output is released once.
                if (dataTransferResponse.hasFailures()) {
                    final Exception e = new ElasticsearchException("Failed to upload data");
                    for (FailedNodeException exception : dataTransferResponse.failures()) {
                        e.addSuppressed(exception);
                    }
                    onFailure(e);
                } else {
                    // The output is released before the event is published, so subscribers must
                    // not read its buffers.
                    this.dataOutput.release();
                    long size;
                    // Only sized outputs report a byte count. Any other output is reported as 0
                    // bytes.
                    if (this.dataOutput instanceof SizedDataOutput) {
                        size = ((SizedDataOutput) this.dataOutput).getSize();
                    } else {
                        size = 0L;
                    }
                    // The node count is taken from the response's node list.
                    listener.publish(new TaskEvent.DataUploadResponseEvent(startTime, end,
                            size, dataTransferResponse.getNodes().size()));
                }
            }

            @Override
            public void onFailure(Exception e) {
                logger.warn("Failed to upload data", e);
                // Release happens here for both transport errors and node failures routed from
                // onResponse, so the output is freed once per upload.
                this.dataOutput.release();
                listener.publish(new TaskEvent.DataUploadFailureEvent(e));
            }
        });
        // This log covers building the request and the execute call only, not the wait for the
        // response, which the listener times separately.
        logger.debug("[{}][{}] Data upload for {} took {}",
                data.getSourceId(),
                data.getJobId(),
                data.getDataId(),
                (System.nanoTime() / 1000000 - start / 1000000));
    }

    /**
     * Uploads several outputs in one request. Before anything is sent, the checks throw
     * DataUploadException if the outputs disagree on job, data or source id or on target nodes. An
     * empty list fails the job id check, because it yields zero distinct ids.
     */
    public void uploadDataOutputs(final List<? extends DataOutput> dataOutputs, final EventPublisher listener) {
        final long start = System.nanoTime();
        final String jobId = extractJobId(dataOutputs);
        final DataId dataId = extractDataId(dataOutputs);
        final String sourceId = extractSourceId(dataOutputs);
        final String[] targetNodes = extractTargetNodes(dataOutputs);
        final DataTransferRequest request = new DataTransferRequest(targetNodes);
        // Ids come from the checks above, so they describe every packet.
        request.setJobId(jobId).setDataId(dataId).setSourceId(sourceId);
        try {
            final DataPacketList packets = new DataPacketList();
            // One packet is built per output, in list order. For example, three outputs give a
            // request carrying three packets.
            for (DataOutput dataOutput : dataOutputs) {
                final DataPacket dataPacket = new DataPacket();
                dataPacket.setName(dataOutput.getName());
                dataPacket.setSchema(dataOutput.getBufferView().getSchema());
                dataPacket.setFormat(dataOutput.getFormat());
                packets.add(dataPacket);
            }
            request.setPackets(packets);
        } catch (IOException e) {
            throw new DataUploadException("Error while serialising data output payload", e);
        }
        client.execute(DataTransferAction.INSTANCE, request, new ActionListener<DataResponse>() {

            private final List<? extends DataOutput> outputs = dataOutputs;

            private final long startTime = System.nanoTime();

            @Override
            public void onResponse(DataResponse dataTransferResponse) {
                final long end = System.nanoTime();
                logger.debug("[{}] Received data upload response - took {} ms", request, (end / 1000000 - startTime / 1000000));
                if (dataTransferResponse.hasFailures()) {
                    final Exception e = new ElasticsearchException("Failed to upload data");
                    for (FailedNodeException exception : dataTransferResponse.failures()) {
                        e.addSuppressed(exception);
                    }
                    onFailure(e);
                } else {
                    // Release failures are logged per output, so one bad release does not stop the
                    // others or block the event.
                    releaseOutputs(outputs);
                    // Sizes are summed over sized outputs only. For example, outputs of 100 and 50
                    // bytes plus one unsized output report 150.
                    long size = 0L;
                    for (DataOutput output : outputs) {
                        if (output instanceof SizedDataOutput) {
                            size += ((SizedDataOutput) output).getSize();
                        }
                    }
                    listener.publish(new TaskEvent.DataUploadResponseEvent(startTime, end,
                            size, dataTransferResponse.getNodes().size()));
                }

            }

            @Override
            public void onFailure(Exception e) {
                logger.warn("Failed to upload data", e);
                releaseOutputs(outputs);
                listener.publish(new TaskEvent.DataUploadFailureEvent(e));
            }

            // Catches Throwable so that every output gets a release attempt whatever the earlier
            // ones throw.
            private void releaseOutputs(final List<? extends DataOutput> outputs) {
                for (DataOutput output : outputs) {
                    try {
                        output.release();
                    } catch (Throwable t) {
                        logger.warn("Cannot release data output", t);
                    }
                }
            }
        });
        logger.debug("[{}] Data upload took {}", request, (System.nanoTime() / 1000000 - start / 1000000));
    }

    /**
     * Duplicates collapse under distinct, so ["j1", "j1"] yields "j1", while ["j1", "j2"] gives
     * two ids and throws. This check runs first in uploadDataOutputs and is what rejects an empty
     * list.
     */
    private String extractJobId(final List<? extends DataOutput> dataOutputs) {
        final List<String> jobIds = dataOutputs.stream()
                .map((output) -> output.getJobId())
                .distinct().collect(Collectors.toList());
        if (jobIds.size() != 1) {
            throw new DataUploadException("Cannot upload data outputs with different job identifiers.");
        }
        return jobIds.get(0);
    }

    /**
     * Uniqueness relies on DataId's equals, since distinct compares with it.
     */
    private DataId extractDataId(final List<? extends DataOutput> dataOutputs) {
        final List<DataId> dataIds = dataOutputs.stream()
                .map((output) -> output.getDataId())
                .distinct().collect(Collectors.toList());
        if (dataIds.size() != 1) {
            throw new DataUploadException("Cannot upload data outputs with different data identifiers.");
        }
        return dataIds.get(0);
    }

    private String extractSourceId(final List<? extends DataOutput> dataOutputs) {
        final List<String> sourcesIds = dataOutputs.stream()
                .map((output) -> output.getSourceId())
                .distinct().collect(Collectors.toList());
        if (sourcesIds.size() != 1) {
            throw new DataUploadException("Cannot upload data outputs with different source identifiers.");
        }
        return sourcesIds.get(0);
    }

    /**
     * Target node arrays are compared element by element and in order. So {"a","b"} and {"b","a"}
     * count as different and throw. The get(0) here cannot hit an empty list, because extractJobId
     * has already rejected that case.
     */
    private String[] extractTargetNodes(final List<? extends DataOutput> dataOutputs) {
        final List<String[]> targetNodesList = dataOutputs.stream()
                .map((output) -> output.getTargetNodes())
                .collect(Collectors.toList());
        final String[] targetNodes = targetNodesList.get(0);
        for (int i = 1; i < targetNodesList.size(); i++) {
            if  (!Arrays.equals(targetNodes, targetNodesList.get(i))) {
                throw new DataUploadException("Cannot upload data outputs with different target nodes.");
            }
        }
        return targetNodes;
    }

    @Override
    protected void doStart() {
        logger.debug("Data upload service started");
    }

    @Override
    protected void doStop() {
        logger.debug("Data upload service stopped");
    }

    @Override
    protected void doClose() {
        logger.debug("Data upload service closed");
    }

}
