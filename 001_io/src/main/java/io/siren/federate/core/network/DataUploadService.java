/*
 * Sends DataOutputs to their target nodes by executing DataTransferAction through the client. Both
 * upload methods build a DataTransferRequest carrying job, data and source ids, a timeout read
 * from the cluster service, the transfer id, and a DataPacket2. That packet wraps the outputs
 * together with a dispatcher runnable. The response listener stores either a completed or a failed
 * TaskEvent in an AtomicReference shared with that dispatcher, which forwards whatever is stored
 * to the EventBroker when it runs. The multi-output variant first requires every output to share
 * one job id, data id, source id and target node array, and throws before sending anything
 * otherwise.
 */
package io.siren.federate.core.network;

import io.siren.federate.core.action.ActionTimeouts;
import io.siren.federate.core.action.data.CreateDataResponse;
import io.siren.federate.core.action.data.transfer.DataPacket2;
import io.siren.federate.core.action.data.transfer.DataTransferAction;
import io.siren.federate.core.action.data.transfer.DataTransferPackets;
import io.siren.federate.core.action.data.transfer.DataTransferRequest;
import io.siren.federate.core.io.data.DataId;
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

/**
 * This service initiates data uploads to remote nodes, using {@link io.siren.federate.core.io.data.DataOutput}s.
 */
public class DataUploadService extends AbstractLifecycleComponent {

   private static final Logger logger = LogManager.getLogger(DataUploadService.class);

   private final Client client;
   private final ClusterService clusterService;

   @Inject
   public DataUploadService(Client client, ClusterService clusterService) {
      this.client = client;
      this.clusterService = clusterService;
   }

   /**
    * Start a data upload for a single data output.
    */
   public void uploadData(DataOutput data,
                          EventBroker eventBroker,
                          String transferId,
                          long waitingTookInMillis) {
      // Measures only the local time to build and hand off the request, logged at the end; the
      // listener keeps its own start time for the round trip.
      long startTimestamp = System.currentTimeMillis();

      final DataTransferRequest request = new DataTransferRequest(data.getTargetNodes());
      final DataTransferPackets packets = new DataTransferPackets(Collections.singletonList(data));
      // Empty until the listener fires; if the dispatcher runs before then it finds null and
      // throws IllegalArgumentException.
      final AtomicReference<TaskEvent> event = new AtomicReference<>();

      request
            .setJobId(data.getJobId())
            .setDataId(data.getDataId())
            .setSourceId(data.getSourceId())
            .timeout(ActionTimeouts.getTimeout(clusterService))
            .setPacket(new DataPacket2(packets, createEventDispatcher(eventBroker, event)));

      request.setTransferId(transferId);

      final ActionListener<CreateDataResponse> listener = new ActionListener<CreateDataResponse>() {
         private final DataOutput dataOutput = data;
         // Captured when the listener is built, just before execute, so the time logged in
         // onResponse spans the remote call. threadId records the calling thread, not the one that
         // later delivers the response.
         private final long startTimestamp = System.currentTimeMillis();
         private final long threadId = Thread.currentThread().getId();

         @Override
         public void onResponse(final CreateDataResponse dataTransferResponse) {
            long endTimestamp = System.currentTimeMillis();
            logger.debug("[{}][{}] Received data upload response for data {} - took {} ms", dataOutput.getSourceId(), dataOutput.getJobId(), dataOutput.getDataId(), endTimestamp - startTimestamp);

            // A response with any failed node turns the whole upload into a failure. Each
            // FailedNodeException is attached as suppressed so the per-node causes stay in the
            // log, and onFailure gives the same TaskFailedEvent path.
            if (dataTransferResponse.hasFailures()) {
               final Exception failure = new ElasticsearchException("Failed to upload data");
               for (FailedNodeException e : dataTransferResponse.failures()) {
                  failure.addSuppressed(e);
               }
               onFailure(failure);
            } else {
               // Records the packets' size and how many nodes answered, next to the wait time
               // passed in by the caller.
               event.set(new TaskEvent.TaskCompletedEvent(startTimestamp, endTimestamp, waitingTookInMillis, request.getPacket().getPackets().getSize(), dataTransferResponse.getNodes().size(), threadId, transferId));
            }
         }

         @Override
         public void onFailure(Exception e) {
            // A null transferId is left out of the message; with transferId "t1" it reads "Failed
            // to upload data t1".
            logger.warn(
                  logger.getMessageFactory().newMessage("[{}] Failed to upload data{}", dataOutput.getJobId(), transferId == null ? "" : " " + transferId),
                  e
            );
            event.set(new TaskEvent.TaskFailedEvent(e, transferId));
         }
      };

      // runAfter calls decRef once the listener has handled either outcome, so the request's
      // reference is released on success and failure alike.
      client.execute(
            DataTransferAction.INSTANCE,
            request,
            ActionListener.runAfter(listener, request::decRef));
      logger.debug("[{}][{}] Data upload for {} took {} ms", data.getSourceId(), data.getJobId(), data.getDataId(), System.currentTimeMillis() - startTimestamp);
   }

   /**
    * Start a data upload for several data outputs that is part of the same transfer operation.
    * IMPORTANT: All data-outputs are required to be for the same target node!!
    */
   public void uploadDataOutputs(List<? extends DataOutput> dataOutputs,
                                 EventBroker eventBroker,
                                 String transferId,
                                 long waitingTookInMillis) {
      // Checked only with assertions on; without them an empty list gives a distinct job id count
      // of 0 in resolveJobId, which throws DataUploadException.
      assert !dataOutputs.isEmpty();
      long startTimestamp = System.currentTimeMillis();

      // Checks run in order job, data, source, targets; the first mismatch throws before any
      // request is built, so nothing is sent.
      final String jobId = resolveJobId(dataOutputs);
      final DataId dataId = resolveDataId(dataOutputs);
      final String sourceId = resolveSourceId(dataOutputs);
      final String[] targetNodes = resolveTargetNodes(dataOutputs);
      final AtomicReference<TaskEvent> event = new AtomicReference<>();

      // Since all outputs share the same target array, the first output's array stands for the
      // whole batch.
      final DataTransferRequest request = new DataTransferRequest(targetNodes);

      request
            .setJobId(jobId)
            .setDataId(dataId)
            .timeout(ActionTimeouts.getTimeout(clusterService))
            .setSourceId(sourceId);

      // upload the given data outputs
      request.setPacket(new DataPacket2(new DataTransferPackets(dataOutputs), createEventDispatcher(eventBroker, event)));

      request.setTransferId(transferId);

      ActionListener<CreateDataResponse> listener = new ActionListener<CreateDataResponse>() {
         private final long startTimestamp = System.currentTimeMillis();
         private final long threadId = Thread.currentThread().getId();

         @Override
         public void onResponse(final CreateDataResponse dataTransferResponse) {
            long endTimestamp = System.currentTimeMillis();
            // Logs the request itself as the label, since these outputs share a single request.
            logger.debug("[{}] Received data upload response - took {} ms", request, endTimestamp - startTimestamp);

            if (dataTransferResponse.hasFailures()) {
               final Exception failure = new ElasticsearchException("Failed to upload data");
               for (FailedNodeException e : dataTransferResponse.failures()) {
                  failure.addSuppressed(e);
               }

               onFailure(failure);
            } else {
               event.set(new TaskEvent.TaskCompletedEvent(startTimestamp, endTimestamp, waitingTookInMillis, request.getPacket().getPackets().getSize(), dataTransferResponse.getNodes().size(), threadId, transferId));
            }
         }

         @Override
         public void onFailure(Exception e) {
            logger.warn(
                  logger.getMessageFactory().newMessage("[{}] Failed to upload data{}", jobId, transferId == null ? "" : " " + transferId),
                  e
            );
            event.set(new TaskEvent.TaskFailedEvent(e, transferId));
         }
      };

      client.execute(
            DataTransferAction.INSTANCE,
            request,
            ActionListener.runAfter(listener, request::decRef));
      logger.debug("[{}] Data upload took {} ms", request, System.currentTimeMillis() - startTimestamp);
   }

   /**
    * The reference is read when the runnable runs, not when it is created. A completed or failed
    * event goes to the matching broker method; null or any other event type throws
    * IllegalArgumentException.
    */
   private Runnable createEventDispatcher(final EventBroker eventBroker, final AtomicReference<TaskEvent> eventRef) {
      return () -> {
         final TaskEvent event = eventRef.get();
         if (event instanceof TaskEvent.TaskCompletedEvent) {
            eventBroker.onTaskCompleted((TaskEvent.TaskCompletedEvent)event);
         } else if (event instanceof TaskEvent.TaskFailedEvent) {
            eventBroker.onTaskFailed((TaskEvent.TaskFailedEvent)event);
         } else {
            throw new IllegalArgumentException("Unexpected task event: " + event);
         }
      };
   }

   private String resolveJobId(List<? extends DataOutput> dataOutputs) {
      // distinct uses equals, so job ids ["j1", "j1", "j2"] give a count of 2 and the upload is
      // rejected.
      long jobIds = dataOutputs.stream().map(DataOutput::getJobId).distinct().count();
      if (jobIds != 1) {
         throw new DataUploadException("Cannot upload data outputs with different job identifiers.");
      }
      return dataOutputs.get(0).getJobId();
   }

   private DataId resolveDataId(List<? extends DataOutput> dataOutputs) {
      long dataIds = dataOutputs.stream().map(DataOutput::getDataId).distinct().count();
      if (dataIds != 1) {
         throw new DataUploadException("Cannot upload data outputs with different data identifiers.");
      }
      return dataOutputs.get(0).getDataId();
   }

   private String resolveSourceId(List<? extends DataOutput> dataOutputs) {
      long sourcesIds = dataOutputs.stream().map(DataOutput::getSourceId).distinct().count();
      if (sourcesIds != 1) {
         throw new DataUploadException("Cannot upload data outputs with different source identifiers.");
      }
      return dataOutputs.get(0).getSourceId();
   }

   private String[] resolveTargetNodes(List<? extends DataOutput> dataOutputs) {
      if (dataOutputs.isEmpty()) {
         throw new DataUploadException("No output to upload");
      }

      // Arrays.equals compares element by element in order, so {a, b} and {b, a} count as
      // different targets and are rejected.
      final String[] targetNodes = dataOutputs.get(0).getTargetNodes();
      for (int i = 1; i < dataOutputs.size(); i++) {
         if (!Arrays.equals(targetNodes, dataOutputs.get(i).getTargetNodes())) {
            throw new DataUploadException("Cannot upload data outputs with different target nodes.");
         }
      }
      return targetNodes;
   }

   /**
    * The lifecycle hooks only log; the service holds no resources of its own to start or release.
    */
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
