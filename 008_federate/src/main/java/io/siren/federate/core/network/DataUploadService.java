/*
 * Sends execution outputs to their target nodes through DataTransferAction. Each request wraps its
 * packets in RefCountedPackets together with a dispatcher Runnable. The response listener stores a
 * success or failure TaskEvent in an AtomicReference that it shares with that dispatcher, and the
 * dispatcher publishes whatever event it finds through the TaskEventPublisher. After the listener
 * finishes on either path, runAfter decrements the request's reference. uploadData sends one
 * output; uploadDataOutputs sends several outputs together, which must share job, data, source and
 * target nodes.
 */
package io.siren.federate.core.network;

import io.siren.federate.core.action.FederateActionSettings;
import io.siren.federate.core.action.data.DataNodesResponse;
import io.siren.federate.core.action.data.transfer.BucketedDataPacket;
import io.siren.federate.core.action.data.transfer.DataTransferAction;
import io.siren.federate.core.action.data.transfer.RefCountedPackets;
import io.siren.federate.core.action.data.transfer.TransferDataRequest;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.io.cache.ExecutionOutput;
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
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.inject.Inject;

public class DataUploadService extends AbstractLifecycleComponent {
    private static final Logger LOGGER = LogManager.getLogger(DataUploadService.class);

    private final Client client;
    private final ClusterService clusterService;

    @Inject
    public DataUploadService(Client client, ClusterService clusterService) {
        this.client = client;
        this.clusterService = clusterService;
    }

    /**
     * Returns once the request is handed to the client. The time logged at the end covers only
     * building and dispatching the request; the listener logs the round-trip time.
     */
    public void uploadData(ExecutionOutput data, TaskEventPublisher eventBroker, String transferId, long waitingTookInMillis) {
        final long uploadStartTime = System.currentTimeMillis();

        final TransferDataRequest request = new TransferDataRequest(data.getTargetNodes());
        final BucketedDataPacket packets = new BucketedDataPacket(Collections.singletonList(data));

        // The listener writes this reference and the dispatcher reads it, possibly on other
        // threads. If the dispatcher runs before any event is set, it throws
        // IllegalArgumentException.
        final AtomicReference<TaskEvent> event = new AtomicReference<>();

        request.setJobId(data.getQueryId())
            .setDataId(data.getDataId())
            .setSourceId(data.getRequestId())
            .timeout(FederateActionSettings.getTimeout(clusterService));
        request.setPackets(new RefCountedPackets(packets, eventDispatcher(eventBroker, event)));
        request.setTransferId(transferId);

        final ActionListener<DataNodesResponse> listener = new ActionListener<>() {
            private final ExecutionOutput output = data;
            // These values are captured when the listener is created, just before execute. So
            // endTimestamp - startTimestamp measures the request's round trip, and threadId is the
            // uploading thread rather than the thread running the callback.
            private final long startTimestamp = System.currentTimeMillis();
            private final long threadId = Thread.currentThread().getId();

            @Override
            public void onResponse(DataNodesResponse dataTransferResponse) {
                final long endTimestamp = System.currentTimeMillis();
                LOGGER.debug("[{}][{}] Received data upload response for data {} - took {} ms",
                    output.getRequestId(), output.getQueryId(), output.getDataId(), endTimestamp - startTimestamp);
                // When some nodes fail, the failures become a single exception with each node's
                // exception suppressed. Routing it through onFailure means a failure event is
                // recorded instead of a success.
                if (dataTransferResponse.hasFailures()) {
                    final Exception e = new ElasticsearchException("Failed to upload data");
                    for (FailedNodeException failedNodeException : dataTransferResponse.failures()) {
                        e.addSuppressed(failedNodeException);
                    }
                    onFailure(e);
                } else {
                    // The success event carries the timings, the waiting time before upload, the
                    // packets' report and the number of nodes that responded.
                    event.set(new TaskEvent.DataUploadResponseEvent(startTimestamp, endTimestamp, waitingTookInMillis,
                            request.getPackets().getPackets().getReport(), dataTransferResponse.getNodes().size(), threadId, transferId));
                }
            }

            @Override
            public void onFailure(Exception e) {
                LOGGER.warn(LOGGER.getMessageFactory().newMessage("[{}] Failed to upload data{}", output.getQueryId(),
                    (transferId == null ? "" : " " + transferId)), e);
                event.set(new TaskEvent.DataUploadFailureEvent(e, transferId));
            }
        };

        // runAfter calls decRef after the listener on both the response and failure paths, so the
        // event is already set when the reference is released.
        client.execute(DataTransferAction.INSTANCE, request, ActionListener.runAfter(listener, request::decRef));

        LOGGER.debug("[{}][{}] Data upload for {} took {} ms",
            data.getRequestId(), data.getQueryId(), data.getDataId(), System.currentTimeMillis() - uploadStartTime);
    }

    /**
     * The assert runs only when assertions are enabled. Even without it, an empty list fails in
     * resolveJobId, because its distinct count is 0 rather than 1, and throws DataUploadException.
     */
    public void uploadDataOutputs(List<? extends ExecutionOutput> dataOutputs, TaskEventPublisher eventBroker, String transferId, long waitingTookInMillis) {
        assert !dataOutputs.isEmpty();

        final long uploadStartTime = System.currentTimeMillis();

        final String jobId = resolveJobId(dataOutputs);
        final DataId dataId = resolveDataId(dataOutputs);
        final String sourceId = resolveSourceId(dataOutputs);
        final String[] targetNodes = resolveTargetNodes(dataOutputs);

        final AtomicReference<TaskEvent> event = new AtomicReference<>();

        final TransferDataRequest request = new TransferDataRequest(targetNodes);
        request.setJobId(jobId)
                .setDataId(dataId)
                .timeout(FederateActionSettings.getTimeout(clusterService))
                .setSourceId(sourceId);
        // All outputs travel in one BucketedDataPacket under one request.
        request.setPackets(new RefCountedPackets(new BucketedDataPacket(dataOutputs), eventDispatcher(eventBroker, event)));
        request.setTransferId(transferId);

        final ActionListener<DataNodesResponse> listener = new ActionListener<>() {
            private final long startTimestamp = System.currentTimeMillis();
            private final long threadId = Thread.currentThread().getId();

            @Override
            public void onResponse(DataNodesResponse dataTransferResponse) {
                final long endTimestamp = System.currentTimeMillis();
                // The request itself is logged, through its string form, because this batch has no
                // single output to name.
                LOGGER.debug("[{}] Received data upload response - took {} ms", request, endTimestamp - startTimestamp);
                if (dataTransferResponse.hasFailures()) {
                    final Exception e = new ElasticsearchException("Failed to upload data");
                    for (FailedNodeException failedNodeException : dataTransferResponse.failures()) {
                        e.addSuppressed(failedNodeException);
                    }
                    onFailure(e);
                } else {
                    event.set(new TaskEvent.DataUploadResponseEvent(startTimestamp, endTimestamp, waitingTookInMillis,
                            request.getPackets().getPackets().getReport(), dataTransferResponse.getNodes().size(), threadId, transferId));
                }
            }

            @Override
            public void onFailure(Exception e) {
                LOGGER.warn(LOGGER.getMessageFactory().newMessage("[{}] Failed to upload data{}", jobId,
                    (transferId == null ? "" : " " + transferId)), e);
                event.set(new TaskEvent.DataUploadFailureEvent(e, transferId));
            }
        };

        client.execute(DataTransferAction.INSTANCE, request, ActionListener.runAfter(listener, request::decRef));

        LOGGER.debug("[{}] Data upload took {} ms", request, System.currentTimeMillis() - uploadStartTime);
    }

    /**
     * Chooses the publish method by the stored event's type. A null or any other event type throws
     * IllegalArgumentException.
     */
    private Runnable eventDispatcher(TaskEventPublisher eventBroker, AtomicReference<TaskEvent> eventRef) {
        return () -> {
            final TaskEvent event = eventRef.get();
            if (event instanceof TaskEvent.DataUploadResponseEvent e) {
                eventBroker.publishProgress(e);
            } else if (event instanceof TaskEvent.DataUploadFailureEvent e) {
                eventBroker.publishFailed(e);
            } else {
                throw new IllegalArgumentException("Unexpected task event: " + event);
            }
        };
    }

    private String resolveJobId(List<? extends ExecutionOutput> dataOutputs) {
        // distinct compares with equals, and the count must be exactly 1: mixed job ids give more
        // than 1, and an empty list gives 0.
        final long jobIds = dataOutputs.stream().map(ExecutionOutput::getQueryId).distinct().count();
        if (jobIds != 1) {
            throw new DataUploadException("Cannot upload data outputs with different job identifiers.");
        }

        return dataOutputs.get(0).getQueryId();
    }

    private DataId resolveDataId(List<? extends ExecutionOutput> dataOutputs) {
        // This check depends on DataId's equals to find matching identifiers.
        final long dataIds = dataOutputs.stream().map(ExecutionOutput::getDataId).distinct().count();
        if (dataIds != 1) {
            throw new DataUploadException("Cannot upload data outputs with different data identifiers.");
        }

        return dataOutputs.get(0).getDataId();
    }

    private String resolveSourceId(List<? extends ExecutionOutput> dataOutputs) {
        final long sourcesIds = dataOutputs.stream().map(ExecutionOutput::getRequestId).distinct().count();
        if (sourcesIds != 1) {
            throw new DataUploadException("Cannot upload data outputs with different source identifiers.");
        }

        return dataOutputs.get(0).getRequestId();
    }

    private String[] resolveTargetNodes(List<? extends ExecutionOutput> dataOutputs) {
        if (dataOutputs.isEmpty()) {
            throw new DataUploadException("No output to upload");
        }

        final String[] targetNodes = dataOutputs.get(0).getTargetNodes();
        // Arrays.equals compares element by element, so the same nodes listed in a different order
        // are rejected as different targets.
        for (int i = 1; i < dataOutputs.size(); i++) {
            if (!Arrays.equals(targetNodes, dataOutputs.get(i).getTargetNodes())) {
                throw new DataUploadException("Cannot upload data outputs with different target nodes.");
            }
        }

        return targetNodes;
    }

    /**
     * The lifecycle hooks only log.
     */
    @Override
    protected void doStart() {
        LOGGER.debug("Data upload service started");
    }

    @Override
    protected void doStop() {
        LOGGER.debug("Data upload service stopped");
    }

    @Override
    protected void doClose() {
        LOGGER.debug("Data upload service closed");
    }
}
