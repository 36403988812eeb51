/*
 * Queues data outputs for upload and dispatches them to the "federate.data" executor, keeping the
 * count of uploads in flight at or below a limit of one unless set otherwise. Each upload or
 * uploadAll call wraps its outputs in an entry, reports it as queued and tries to dispatch. The
 * wrapping ResponseListener, which is handed to the upload service, frees a slot and dispatches
 * the next entry on each response, or frees a slot and cancels every pending entry on a failure.
 * close drops queued entries but does not wait for running uploads.
 */
package io.siren.federate.core.io.tuple.upload;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;

import io.siren.federate.core.io.data.DataOutput;
import io.siren.federate.core.network.UploadListener;
import io.siren.federate.core.network.UploadService;
import io.siren.federate.core.task.FederateTask;
import io.siren.federate.core.task.TaskInitializationContext;
import io.siren.federate.core.task.UploadEvents;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.tasks.TaskId;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public abstract class UploadQueue implements Uploader {

    private final TaskId parentTaskId;
    /**
     * Pending entries not yet dispatched. Callers add to it, while listener callbacks and
     * purgeQueue drain it, so it must be a concurrent queue.
     */
    private final Queue<UploadEntry> entries = new ConcurrentLinkedQueue<>();
    /**
     * Counts entries taken from the queue whose upload has not yet reported a response or failure.
     * It goes up in pollReadyEntry and down in releaseOne.
     */
    private final AtomicInteger ongoingCount = new AtomicInteger(0);
    /**
     * Entries pass this wrapper, not the caller's listener, to the upload service, which is how
     * completions feed back into dispatching.
     */
    private final ResponseListener taskListener;
    private final UploadService uploadService;
    private final ThreadPool threadPool;
    private final TransportService transportService;
    /**
     * A new limit only affects later dispatch decisions and does not stop uploads already running.
     */
    private int maxConcurrentUploads = 1;
    private static final Logger LOG = LogManager.getLogger(UploadQueue.class);

    public UploadQueue(
            FederateTask.Listener taskListener,
            TaskInitializationContext taskInitializationContext) {

        this.taskListener = new ResponseListener(taskListener);
        this.uploadService = taskInitializationContext.uploadService;
        this.threadPool = taskInitializationContext.threadPool;
        this.parentTaskId = taskInitializationContext.taskId;
        this.transportService = taskInitializationContext.transportService;
    }

    @VisibleForTesting
    public UploadQueue(
        FederateTask.Listener taskListener,
        UploadService uploadService,
        ThreadPool threadPool,
        TransportService transportService) {

        this.taskListener = new ResponseListener(taskListener);
        this.uploadService = uploadService;
        this.threadPool = threadPool;
        this.parentTaskId = TaskId.EMPTY_TASK_ID;
        this.transportService = transportService;
    }

    /**
     * Called once for each dispatched entry when it completes. The assert catches a release that
     * has no matching dispatch.
     */
    private void releaseOne() {
        int count = ongoingCount.decrementAndGet();
        assert count >= 0 : "Ongoing data uploads counter got negative: " + count;
    }

    @Override
    public void setMaxConcurrentUploads(int maxConcurrentUploads) {
        this.maxConcurrentUploads = maxConcurrentUploads;
    }

    private static void tracePacket(DataOutput output, String transferId) {
        LOG.trace("[{}] packet with transfer ID {} will be sent to {}",
                output.getName(),
                transferId,
                Arrays.toString(output.getTargets()));
    }

    @Override
    public void uploadAll(List<DataOutput> outputs) {

        // A transfer ID is only generated when trace logging is on. Otherwise it is null in the
        // queued event, the entry and every later event.
        String transferId;
        if (LOG.isTraceEnabled()) {
            transferId = UUID.randomUUID().toString();
            for (DataOutput output : outputs) {
                tracePacket(output, transferId);
            }
        } else {
            transferId = null;
        }

        // The queued event is reported before the entry is added, so it precedes any response or
        // failure for that transfer.
        taskListener.onQueued(new UploadEvents.Queued(transferId));

        entries.add(new BatchUploadEntry(parentTaskId, transferId, outputs));
        // The dispatch attempt does nothing while the limit is reached. The entry then waits until
        // a response frees a slot.
        dispatchNext();
    }

    @Override
    public void upload(DataOutput output) {

        String transferId;
        if (LOG.isTraceEnabled()) {
            transferId = UUID.randomUUID().toString();
            tracePacket(output, transferId);
        } else {
            transferId = null;
        }

        taskListener.onQueued(new UploadEvents.Queued(transferId));

        entries.add(new SingleUploadEntry(parentTaskId, transferId, output));
        dispatchNext();
    }

    private void dispatchNext() {

        // Closes the outputs first and reports the failure in finally, so the report happens even
        // if closing throws. Because taskListener is the ResponseListener, that report also
        // releases the entry's slot and purges the queue.
        BiConsumer<UploadQueue.UploadEntry, Throwable> onError = (entry, err) -> {
            try {
                entry.closeOutputs();
            } finally {
                taskListener.onFailure(new UploadEvents.Failed(err, entry.getTransferId()));
            }
        };

        // At most one entry starts per call. With a limit of 3 and five upload calls, three start
        // and two wait, and each response then starts one more.
        pollReadyEntry().ifPresent(entry -> {
            try {
                threadPool.executor("federate.data").execute(() -> {
                    try {
                        // The stop timestamp must be set before running, because the upload task
                        // reads getQueueingDuration only when it runs. An entry created at 1000 ms
                        // and started at 1250 ms reports 250 ms.
                        entry.setQueueingStopTimestamp(System.currentTimeMillis());
                        uploadEntry(entry);
                    } catch (Throwable t) {
                        onError.accept(entry, t);
                    }
                });
            } catch (RejectedExecutionException e) {
                LOG.trace("[{}] Rejected upload of packet with ID {}",
                    entry.getDescription(),
                    entry.getTransferId());
                onError.accept(entry, e);
            }
        });
    }

    /**
     * Runs on an executor thread and is protected, so subclasses can override how an entry is
     * sent.
     */
    protected void uploadEntry(UploadEntry entry) {
        LOG.trace("[{}] Uploading packet with ID {}",
            entry.getDescription(),
            entry.getTransferId());
        entry.run();
    }

    /**
     * Synchronized so the limit check, the poll and the increment happen as one step. Without it,
     * two threads could both see a free slot and exceed the limit.
     */
    private synchronized Optional<UploadQueue.UploadEntry> pollReadyEntry() {
        UploadEntry entry;
        if (!hasReachedLimit() && (entry = entries.poll()) != null) {
            ongoingCount.incrementAndGet();
            return Optional.of(entry);
        }
        return Optional.empty();
    }

    private boolean hasReachedLimit() {
        return ongoingCount.get() >= maxConcurrentUploads;
    }

    /**
     * Drains every pending entry, closing its outputs and reporting cancellation. A throw for one
     * entry does not stop the rest: the first throwable is rethrown after the loop, with later
     * ones suppressed, and Throwables.propagate wraps it in a RuntimeException if it is checked.
     */
    protected void purgeQueue() {
        Throwable throwable = null;
        UploadEntry entry;
        while ( (entry = entries.poll()) != null ) {
            try {
                entry.closeOutputs();
                taskListener.onCancelled(new UploadEvents.Cancelled(entry.getTransferId()));
            } catch (Throwable t) {
                if (throwable == null) {
                    throwable = t;
                } else {
                    throwable.addSuppressed(t);
                }
            }
        }
        if (throwable != null) {
            throw Throwables.propagate(throwable);
        }
    }

    @Override
    public void close() {
        // Pending entries are cancelled, but uploads already running are neither awaited nor
        // stopped, and their count is only logged.
        purgeQueue();
        int value = ongoingCount.get();
        if (value != 0) {
            LOG.trace("Closed data upload queue with {} ongoing uploads", value);
        }
    }

    @VisibleForTesting
    int getOngoingCount() {
        return ongoingCount.get();
    }

    @VisibleForTesting
    int getQueueSize() {
        return entries.size();
    }

    private class ResponseListener extends UploadListener {

        public ResponseListener(FederateTask.Listener taskListener) {
            super(taskListener);
        }

        @Override
        public void onResponse(UploadEvents.Response event) {
            // The slot is released and the next entry dispatched before delegating, and finally
            // ensures the wrapped listener still hears the response if dispatching throws.
            try {
                LOG.trace("Got upload response for transfer {}, trying a new upload from the queue", event.getTransferId());
                releaseOne();
                dispatchNext();
            } finally {
                super.onResponse(event);
            }
        }

        @Override
        public void onFailure(UploadEvents.Failed event) {
            // A single failure cancels every pending entry of this queue, not only the failed
            // transfer, and no new dispatch follows.
            try {
                LOG.trace("Got upload failure for transfer {}, purging the queue", event.getTransferId());
                releaseOne();
                purgeQueue();
            } finally {
                super.onFailure(event);
            }
        }
    }

    /**
     * One unit of dispatch: run sends it, and closeOutputs releases its outputs on failure or
     * cancellation. getTransferId may return null.
     */
    protected interface UploadEntry {
        void run();

        long getQueueingDuration();

        void setQueueingStopTimestamp(long queueingStopTimestamp);

        String getDescription();

        void closeOutputs();

        String getTransferId();
    }

    private final class SingleUploadEntry implements UploadEntry {

        private static final Logger LOG = LogManager.getLogger(SingleUploadEntry.class);

        private final DataOutput output;
        private final String transferId;
        private final long creationTimestamp;
        private long queueingStopTimestamp;
        /**
         * preserveContext wraps the send so it runs with the thread context captured when the
         * entry was created, not the executor thread's own context.
         */
        private final Runnable uploadTask;

        SingleUploadEntry(TaskId parentTaskId,
                          String transferId,
                          final DataOutput output) {

            this.creationTimestamp = System.currentTimeMillis();
            this.output = output;
            this.transferId = transferId;
            this.uploadTask = threadPool.getThreadContext()
                .preserveContext(
                    () -> uploadService.send(
                        parentTaskId,
                        transportService,
                        output,
                        taskListener,
                        getTransferId(),
                        getQueueingDuration()));
        }

        @Override
        public void run() {
            uploadTask.run();
        }

        @Override
        public void setQueueingStopTimestamp(long queueingStopTimestamp) {
            this.queueingStopTimestamp = queueingStopTimestamp;
        }

        @Override
        public long getQueueingDuration() {
            // Meaningful only after setQueueingStopTimestamp. Before that the stop is 0 and the
            // result is negative.
            return queueingStopTimestamp - creationTimestamp;
        }

        @Override
        public String getDescription() {
            return output.getName();
        }

        @Override
        public String getTransferId() {
            return transferId;
        }

        @Override
        public void closeOutputs() {
            // Close errors are logged, not thrown, so onError and purgeQueue carry on after a
            // failed close.
            try {
                output.close();
            } catch (Throwable t) {
                LOG.warn("Unable to properly release data output", t);
            }
        }
    }

    private final class BatchUploadEntry implements UploadEntry {

        private static final Logger LOG = LogManager.getLogger(BatchUploadEntry.class);

        private final List<? extends DataOutput> outputs;
        private final String transferId;
        private final long creationTimestamp;
        private long queueingStopTimestamp;
        private final Runnable uploadTask;

        BatchUploadEntry(TaskId parentTaskId,
                          String transferId,
                          List<? extends DataOutput> outputs) {

            this.creationTimestamp = System.currentTimeMillis();
            this.outputs = outputs;
            this.transferId = transferId;
            // Same wrapping as the single entry, but sendAll sends the whole list under one
            // transfer ID.
            this.uploadTask = threadPool.getThreadContext()
                .preserveContext(
                    () -> uploadService.sendAll(
                        parentTaskId,
                        transportService,
                        outputs,
                        taskListener,
                        getTransferId(),
                        getQueueingDuration()));
        }

        @Override
        public void run() {
            uploadTask.run();
        }

        @Override
        public void setQueueingStopTimestamp(long queueingStopTimestamp) {
            this.queueingStopTimestamp = queueingStopTimestamp;
        }

        @Override
        public long getQueueingDuration() {
            return queueingStopTimestamp - creationTimestamp;
        }

        @Override
        public String getDescription() {
            // Uses the first output's name, or null for an empty list.
            return outputs.stream().map(DataOutput::getName).findFirst().orElse(null);
        }

        @Override
        public String getTransferId() {
            return transferId;
        }

        @Override
        public void closeOutputs() {
            // Each output is closed on its own, so one failing close does not stop the rest from
            // closing.
            for (DataOutput output : outputs) {
                try {
                    output.close();
                } catch (Throwable t) {
                    LOG.warn("Unable to properly release data output", t);
                }
            }
        }
    }
}
