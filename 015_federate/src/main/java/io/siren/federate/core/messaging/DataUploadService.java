/*
 * Sends buffered data to other nodes through DataTransferAction and reports the outcome to a
 * task's event bus. Each upload builds a TransferDataRequest from the descriptors' name, type and
 * description, and wraps the data in ref-counted packets together with a dispatcher runnable. It
 * then executes the request with a listener. The listener records a response or failure event in
 * an AtomicReference shared with the dispatcher, and runAfter releases the request's reference
 * once the listener has returned. uploadDataOutputs also requires all descriptors to agree on job,
 * data, source and target nodes before anything is sent.
 */
package io.siren.federate.core.messaging;

import io.siren.federate.core.action.data.DataEntryResponse;
import io.siren.federate.core.action.packet.BucketedDataPacket;
import io.siren.federate.core.action.packet.DataTransferAction;
import io.siren.federate.core.action.packet.RefCountedPackets;
import io.siren.federate.core.action.packet.TransferDataRequest;
import io.siren.federate.core.io.spi.BufferDescriptor;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.task.TaskEvent;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.inject.Inject;

/**
 * Handles the upload of data in a distributed environment.
 */
public class DataUploadService extends AbstractLifecycleComponent {

    private static final Logger logger = LogManager.getLogger(DataUploadService.class);

    private final Client client;

    @Inject
    public DataUploadService(Client client) {
        this.client = client;
    }

    /**
     * Uploads a single descriptor without any consistency check; its field-names array goes
     * straight into the request, where uploadDataOutputs passes the checked target nodes.
     */
    public void uploadData(BufferDescriptor data, TaskEventBroker eventBroker, String transferId, long waitingTookInMillis) {
        long uploadStartTime = System.currentTimeMillis();

        TransferDataRequest request = new TransferDataRequest(data.getFieldNamesArray());
        BucketedDataPacket packets = new BucketedDataPacket(Collections.singletonList(data));

        // Written by the listener and read by the dispatcher runnable, so it carries the upload
        // outcome from the response path to wherever the dispatcher is run.
        AtomicReference<TaskEvent> event = new AtomicReference<>();

        request
            .withJobId(data.getName())
            .withDataId(data.getType())
            .withSourceId(data.getDescription())
        ;
        request.withDataPacket(new RefCountedPackets(packets, createEventDispatcher(eventBroker, event)));
        request.setTransferId(transferId);

        ActionListener<DataEntryResponse> listener = new ActionListener<>() {

            private final BufferDescriptor descriptor = data;
            // Set when the listener is created, just before execute, so the reported duration
            // covers the whole round trip up to the response.
            private final long startTimestamp = System.currentTimeMillis();
            // Id of the thread that started the upload, not of the thread that later delivers the
            // response.
            private final long threadId = Thread.currentThread().getId();

            @Override
            public void onResponse(DataEntryResponse dataTransferResponse) {
                long endTimestamp = System.currentTimeMillis();
                logger.debug(
                    "[{}][{}] Received data upload response for data {} - took {} ms",
                    descriptor.getDescription(), descriptor.getName(), descriptor.getType(), endTimestamp - startTimestamp
                );

                // Per-node failures become one ElasticsearchException with each
                // FailedNodeException attached as suppressed; for example, two failing nodes give
                // one exception with two suppressed entries. It then follows the onFailure path,
                // so a failure event is recorded instead of a response event.
                if (dataTransferResponse.hasFailures()) {
                    Exception e = new ElasticsearchException("Failed to upload data");
                    for (FailedNodeException failedNodeException : dataTransferResponse.failures()) {
                        e.addSuppressed(failedNodeException);
                    }
                    onFailure(e);
                } else {
                    event.set(new TaskEvent.DataUploadResponseEvent(startTimestamp,
                        endTimestamp,
                        waitingTookInMillis,
                        request.getDataPacket().getPackets().getReport(),
                        dataTransferResponse.getNodes().size(),
                        threadId,
                        transferId));
                }
            }

            @Override
            public void onFailure(Exception e) {
                logger.warn(
                        logger.getMessageFactory().newMessage(
                                "[{}] Failed to upload data{}",
                                descriptor.getName(), transferId == null ? "" : " " + transferId),
                        e);
                event.set(new TaskEvent.DataUploadFailureEvent(e, transferId));
            }
        };

        // runAfter calls decRef after the listener's onResponse or onFailure has returned, so the
        // event reference is already set when the request's reference is released.
        client.execute(DataTransferAction.INSTANCE, request, ActionListener.runAfter(listener, request::decRef));

        // The response arrives later through the listener, so this duration only covers building
        // and submitting the request.
        logger.debug(
            "[{}][{}] Data upload for {} took {} ms",
            data.getDescription(), data.getName(), data.getType(), System.currentTimeMillis() - uploadStartTime
        );
    }

    /**
     * Uploads data outputs to the cluster. All the data outputs must have the same
     * job identifier and data identifier.
     *
     * @param dataOutputs the data outputs
     * @param eventBroker the event broker
     */
    public void uploadDataOutputs(List<? extends BufferDescriptor> dataOutputs, TaskEventBroker eventBroker, String transferId, long waitingTookInMillis) {
        // Only checked when assertions are enabled; without them an empty list still fails in
        // getJobId, whose distinct count is then 0.
        assert !dataOutputs.isEmpty();

        long uploadStartTime = System.currentTimeMillis();

        // all the data outputs must have the same job identifier and data identifier
        String jobId = getJobId(dataOutputs);
        // Each getter throws UploadException as soon as the descriptors disagree, so a mixed list
        // is rejected before any request is built.
        DataId dataId = getDataId(dataOutputs);
        String sourceId = getSourceId(dataOutputs);
        String[] targetNodes = getTargetNodes(dataOutputs);
        AtomicReference<TaskEvent> event = new AtomicReference<>();

        // The target node array comes from getTargetNodes, which has checked that every descriptor
        // carries an equal array.
        TransferDataRequest request = new TransferDataRequest(targetNodes);
        request
                .withJobId(jobId)
                .withDataId(dataId)
                .withSourceId(sourceId)
        ;
        request.withDataPacket(new RefCountedPackets(new BucketedDataPacket(dataOutputs), createEventDispatcher(eventBroker, event)));
        request.setTransferId(transferId);

        ActionListener<DataEntryResponse> listener = new ActionListener<>() {

            private final long startTimestamp = System.currentTimeMillis();
            private final long threadId = Thread.currentThread().getId();

            @Override
            public void onResponse(DataEntryResponse dataTransferResponse) {
                long endTimestamp = System.currentTimeMillis();
                logger.debug(
                        "[{}] Received data upload response - took {} ms",
                        request, endTimestamp - startTimestamp
                );

                // Same aggregation as in uploadData: per-node failures are folded into one
                // exception and recorded as a failure event.
                if (dataTransferResponse.hasFailures()) {
                    Exception e = new ElasticsearchException("Failed to upload data");
                    for (FailedNodeException failedNodeException : dataTransferResponse.failures()) {
                        e.addSuppressed(failedNodeException);
                    }

                    onFailure(e);
                } else {
                    event.set(new TaskEvent.DataUploadResponseEvent(startTimestamp,
                        endTimestamp,
                        waitingTookInMillis,
                        request.getDataPacket().getPackets().getReport(),
                        dataTransferResponse.getNodes().size(),
                        threadId,
                        transferId));
                }
            }

            @Override
            public void onFailure(Exception e) {
                logger.warn(
                        logger.getMessageFactory().newMessage(
                                "[{}] Failed to upload data{}",
                                jobId, transferId == null ? "" : " " + transferId),
                                e);
                event.set(new TaskEvent.DataUploadFailureEvent(e, transferId));
            }
        };

        client.execute(DataTransferAction.INSTANCE, request, ActionListener.runAfter(listener, request::decRef));

        logger.debug(
                "[{}] Data upload took {} ms",
                request, System.currentTimeMillis() - uploadStartTime
        );
    }

    /**
     * Builds the runnable handed to RefCountedPackets. It reads the shared event at run time and
     * posts it through the broker overload matching its type. If nothing has been set yet, the
     * reference holds null, no instanceof check matches, and it throws IllegalArgumentException.
     * So it must not run before the listener has recorded an outcome.
     */
    private Runnable createEventDispatcher(TaskEventBroker eventBroker, AtomicReference<TaskEvent> eventRef) {
        return () -> {
            TaskEvent event = eventRef.get();
            if (event instanceof TaskEvent.DataUploadResponseEvent) {
                eventBroker.postEvent((TaskEvent.DataUploadResponseEvent) event);
            } else if (event instanceof TaskEvent.DataUploadFailureEvent) {
                eventBroker.postEvent((TaskEvent.DataUploadFailureEvent) event);
            } else {
                throw new IllegalArgumentException("Unexpected task event: " + event);
            }
        };
    }

    private String getJobId(List<? extends BufferDescriptor> dataOutputs) {
        // Counts distinct names: for names a, a, b the count is 2 and the upload is rejected; for
        // an empty list it is 0 and also rejected.
        long jobIds = dataOutputs.stream().map(BufferDescriptor::getName).distinct().count();
        if (jobIds != 1) {
            throw new UploadException("Cannot upload data outputs with different job identifiers.");
        }
        return dataOutputs.get(0).getName();
    }

    private DataId getDataId(List<? extends BufferDescriptor> dataOutputs) {
        // Same distinct-count rule, applied to the type that serves as the data id.
        long dataIds = dataOutputs.stream().map(BufferDescriptor::getType).distinct().count();
        if (dataIds != 1) {
            throw new UploadException("Cannot upload data outputs with different data identifiers.");
        }
        return dataOutputs.get(0).getType();
    }

    private String getSourceId(List<? extends BufferDescriptor> dataOutputs) {
        long sourcesIds = dataOutputs.stream().map(BufferDescriptor::getDescription).distinct().count();
        if (sourcesIds != 1) {
            throw new UploadException("Cannot upload data outputs with different source identifiers.");
        }
        return dataOutputs.get(0).getDescription();
    }

    /**
     * Arrays.equals compares element by element in order, so [n1, n2] and [n2, n1] count as
     * different target nodes and are rejected.
     */
    private String[] getTargetNodes(List<? extends BufferDescriptor> dataOutputs) {
        // Not reached from uploadDataOutputs with an empty list, since getJobId is called first
        // and has already thrown.
        if (dataOutputs.isEmpty()) {
            throw new UploadException("No output to upload");
        }
        String[] targetNodes = dataOutputs.get(0).getFieldNamesArray();
        for (int i = 1; i < dataOutputs.size(); i++) {
            if (!Arrays.equals(targetNodes, dataOutputs.get(i).getFieldNamesArray())) {
                throw new UploadException("Cannot upload data outputs with different target nodes.");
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
