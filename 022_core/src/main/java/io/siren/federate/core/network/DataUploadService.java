/*
 * Sends data outputs to their target nodes through a transfer request and reports the outcome to
 * an EventBroker. Each upload builds a TransferRequestBuilder and an ActionListener. The listener
 * turns the response into a TaskCompleted or TaskFailed event kept in a shared AtomicReference. A
 * completion handler, handed to PacketsListener, later publishes whatever event that reference
 * holds. The request's reference count is decremented after the listener runs, on success and
 * failure alike. uploadDataOutputs batches several outputs into one request and requires them to
 * share job, data, source and target nodes.
 */
package io.siren.federate.core.network;

import io.siren.federate.core.action.ActionFactory;
import io.siren.federate.core.action.data.DataTransferResponse;
import io.siren.federate.core.action.data.transfer.DataPackets;
import io.siren.federate.core.action.data.transfer.PacketsListener;
import io.siren.federate.core.action.data.transfer.TransferRequestBuilder;
import io.siren.federate.core.io.data.DataIdentifier;
import io.siren.federate.core.io.data.DataOutput;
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
import org.elasticsearch.tasks.TaskId;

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
     * Uploads one output to its own target nodes; waitingTookInMillis is only copied into the
     * completion event.
     */
    public void uploadData(TaskId parentTaskId,
                           final DataOutput data,
                           final EventBroker eventBroker,
                           final String transferId,
                           final long waitingTookInMillis) {
        long uploadStartTime = System.currentTimeMillis();
        final DataPackets packets = new DataPackets(Collections.singletonList(data));
        // Written by the listener and read by the completion handler; the handler throws unless
        // the listener has stored an event before it runs.
        AtomicReference<TaskEvent> event = new AtomicReference<>();
        Runnable completionHandler = completionHandler(eventBroker, event);
        var requestBuilder =
                new TransferRequestBuilder(client, data.getTargetNodes())
                        .withJobId(data.getJobId())
                        .withParentTask(parentTaskId)
                        .withDataId(data.getDataId())
                        .withSourceId(data.getSourceId())
                        .withAction(ActionFactory.create(clusterService))
                        .withPacketsListener(new PacketsListener(packets, completionHandler))
                        .withTransferId(transferId);
        var listener = new ActionListener<DataTransferResponse>() {
            private final DataOutput output = data;
            // Set when the listener is built, just before execute, so onResponse reports the time
            // until the response arrived.
            private final long startTime = System.currentTimeMillis();
            // Id of the thread that built the listener; onResponse may run on a different thread.
            private final long threadId = Thread.currentThread().getId();

            @Override
            public void onResponse(DataTransferResponse dataTransferResponse) {
                long endTimestamp = System.currentTimeMillis();
                LOGGER.debug("[{}][{}] Received data upload response for data {} - took {} ms",
                        output.getSourceId(), output.getJobId(), output.getDataId(), endTimestamp - startTime);
                // Node failures turn the whole upload into one failure, each node's exception
                // attached as suppressed, and no completed event is stored.
                if (dataTransferResponse.hasFailures()) {
                    Exception e = new ElasticsearchException("Failed to upload data");
                    for (FailedNodeException failedNodeException : dataTransferResponse.failures()) {
                        e.addSuppressed(failedNodeException);
                    }
                    onFailure(e);
                } else {
                    // Total bytes come from the packets of the request that was sent; the node
                    // count is the number of nodes listed in the response.
                    event.set(new TaskEvent.TaskCompleted(
                            startTime,
                            endTimestamp,
                            waitingTookInMillis,
                            requestBuilder.request()
                                    .getTransferRequest().getPackets()
                                    .getTotalBytes(),
                            dataTransferResponse.getNodes().size(),
                            threadId,
                            transferId));
                }
            }

            @Override
            public void onFailure(Exception exception) {
                LOGGER.warn(LOGGER.getMessageFactory()
                        .newMessage("[{}] Failed to upload data{}",
                                output.getJobId(),
                                transferId == null ? "" : " " + transferId), exception);
                event.set(new TaskEvent.TaskFailed(exception, transferId));
            }
        };
        // runAfter calls decRef once the listener has finished, whichever path it took.
        requestBuilder
                .execute(ActionListener.runAfter(listener,
                                requestBuilder.request()::decRef));
        // Measures only the time until execute returns; the listener logs response latency
        // separately.
        LOGGER.debug("[{}][{}] Data upload for {} took {} ms",
                data.getSourceId(), data.getJobId(), data.getDataId(), System.currentTimeMillis() - uploadStartTime);
    }

    /**
     * Uploads several outputs as one transfer. The assert only fires with assertions enabled, but
     * the resolve calls still enforce the shared identifiers. An empty list fails in resolveJobId,
     * because zero distinct ids is not one.
     */
    public void uploadDataOutputs(TaskId parentTaskId, List<? extends DataOutput> dataOutputs, final EventBroker eventBroker,
                                  final String transferId, final long waitingTookInMillis) {
        assert !dataOutputs.isEmpty();
        long uploadStartTime = System.currentTimeMillis();
        final String jobId = resolveJobId(dataOutputs);
        final DataIdentifier dataId = resolveDataId(dataOutputs);
        final String sourceId = resolveSourceId(dataOutputs);
        final String[] targetNodes = resolveTargetNodes(dataOutputs);
        AtomicReference<TaskEvent> event = new AtomicReference<>();
        Runnable completionHandler = completionHandler(eventBroker, event);

        // The packets wrap every output, so the reported total bytes cover the whole batch.
        TransferRequestBuilder requestBuilder =
                        new TransferRequestBuilder(client, targetNodes)
                        .withJobId(jobId)
                        .withParentTask(parentTaskId)
                        .withDataId(dataId)
                        .withAction(ActionFactory.create(clusterService))
                        .withSourceId(sourceId)
                        .withPacketsListener(new PacketsListener(new DataPackets(dataOutputs), completionHandler))
                        .withTransferId(transferId);
        var listener = new ActionListener<DataTransferResponse>() {
            private final long startTime = System.currentTimeMillis();
            private final long threadId = Thread.currentThread().getId();

            @Override
            public void onResponse(DataTransferResponse dataTransferResponse) {
                long endTimestamp = System.currentTimeMillis();
                LOGGER.debug("[{}] Received data upload response - took {} ms", requestBuilder.request(), endTimestamp - startTime);
                if (dataTransferResponse.hasFailures()) {
                    Exception e = new ElasticsearchException("Failed to upload data");
                    for (FailedNodeException failedNodeException : dataTransferResponse.failures()) {
                        e.addSuppressed(failedNodeException);
                    }
                    onFailure(e);
                } else {
                    event.set(new TaskEvent.TaskCompleted(
                            startTime,
                            endTimestamp,
                            waitingTookInMillis,
                            requestBuilder.request().getTransferRequest().getPackets()
                                    .getTotalBytes(),
                            dataTransferResponse.getNodes().size(),
                            threadId,
                            transferId));
                }
            }

            @Override
            public void onFailure(Exception exception) {
                LOGGER.warn(LOGGER.getMessageFactory()
                        .newMessage("[{}] Failed to upload data{}",
                                jobId,
                                transferId == null ? "" : " " + transferId), exception);
                event.set(new TaskEvent.TaskFailed(exception, transferId));
            }
        };
        requestBuilder
                .execute(ActionListener.runAfter(listener,
                        requestBuilder.request()::decRef));

        LOGGER.debug("[{}] Data upload took {} ms", requestBuilder.request(), System.currentTimeMillis() - uploadStartTime);
    }

    /**
     * The reference is read only when the handler runs, so it publishes the event the listener
     * stored; a null or any other event type raises IllegalArgumentException.
     */
    private Runnable completionHandler(EventBroker eventBroker, AtomicReference<TaskEvent> eventRef) {
        return () -> {
            TaskEvent event = eventRef.get();
            if (event instanceof TaskEvent.TaskCompleted e) {
                eventBroker.publish(e);
            } else if (event instanceof TaskEvent.TaskFailed e) {
                eventBroker.publish(e);
            } else {
                throw new IllegalArgumentException("Unexpected task event: " + event);
            }
        };
    }

    private String resolveJobId(List<? extends DataOutput> dataOutputs) {
        // Counts distinct job ids: outputs with ids [a, a, b] give 2 and are rejected, and an
        // empty list gives 0 and is rejected too.
        long jobIds = dataOutputs.stream()
                .map(DataOutput::getJobId)
                .distinct()
                .count();
        if (jobIds != 1) {
            throw new DataUploadException("Cannot upload data outputs with different job identifiers.");
        }
        return dataOutputs.get(0).getJobId();

    }

    private DataIdentifier resolveDataId(List<? extends DataOutput> dataOutputs) {
        long dataIds = dataOutputs.stream()
                                  .map(DataOutput::getDataId)
                                  .distinct()
                                  .count();
        if (dataIds != 1) {
            throw new DataUploadException("Cannot upload data outputs with different data identifiers.");
        }
        return dataOutputs.get(0).getDataId();
    }

    private String resolveSourceId(List<? extends DataOutput> dataOutputs) {
        long sourcesIds = dataOutputs.stream()
                .map(DataOutput::getSourceId)
                .distinct()
                .count();
        if (sourcesIds != 1) {
            throw new DataUploadException("Cannot upload data outputs with different source identifiers.");
        }
        return dataOutputs.get(0).getSourceId();
    }

    private String[] resolveTargetNodes(List<? extends DataOutput> dataOutputs) {
        // Not reached for an empty list from uploadDataOutputs, since resolveJobId already threw.
        if (dataOutputs.isEmpty()) {
            throw new DataUploadException("No output to upload");
        }
        // Target node arrays must match element by element in order, so [n1, n2] and [n2, n1]
        // count as different.
        String[] targetNodes = dataOutputs.get(0).getTargetNodes();
        for (int i = 1; i < dataOutputs.size(); i++) {
            if (!Arrays.equals(targetNodes, dataOutputs.get(i).getTargetNodes())) {
                throw new DataUploadException("Cannot upload data outputs with different target nodes.");
            }
        }
        return targetNodes;
    }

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
