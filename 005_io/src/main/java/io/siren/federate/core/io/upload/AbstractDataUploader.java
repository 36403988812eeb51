/*
 * Queues output batches and sends them through the DataUploadService on the "federate.data"
 * executor, keeping at most maxConcurrentUploads transfers in flight (one by default). Each upload
 * call wraps its batch or batches in an Entry, reports a DataUploadEvent, enqueues the entry and
 * tries to dispatch; pollNextEntry takes an entry and a slot together. The inner UploadListener is
 * handed to the upload service and drives the rest: a response frees the slot and dispatches the
 * next entry, while a failure frees the slot and purges the queue. Purging releases every pending
 * entry and reports a cancel event for each. Cancel and close purge the same way.
 */
package io.siren.federate.core.io.upload;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;

import io.siren.federate.core.upload.DataUploadListener;
import io.siren.federate.core.network.DataUploadService;
import io.siren.federate.core.io.data.OutputBatch;
import io.siren.federate.core.task2.FederateTask;
import io.siren.federate.core.task2.TaskEvent;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.elasticsearch.threadpool.ThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDataUploader implements DataUploader {

    private static final Logger logger = LoggerFactory.getLogger(AbstractDataUploader.class);

    /**
     * A pending unit of work: the data id used for logging, the transfer id (null unless trace
     * logging was on at upload time), and release, which closes the held output or outputs.
     */
    protected interface Entry {

        String getDataId();

        void release();

        String getTransferId();
    }

    private static final class SingleEntry implements Entry {

        private static final Logger logger = LoggerFactory.getLogger(SingleEntry.class);

        private final String transferId;

        private final OutputBatch output;

        SingleEntry(String transferId, OutputBatch output) {
            this.output = output;
            this.transferId = transferId;
        }

        @Override
        public String getDataId() {
            return output.getDataId().getIdentifier();
        }

        @Override
        public String getTransferId() {
            return transferId;
        }

        /**
         * Close failures are logged and swallowed, so release never throws and purgeQueue or the
         * failure path can always continue.
         */
        @Override
        public void release() {
            try {
                output.close();
            } catch (Throwable t) {
                logger.warn("Unable to properly release data output", t);
            }
        }
    }

    private static final class ListEntry implements Entry {

        private static final Logger logger = LoggerFactory.getLogger(ListEntry.class);

        private final List<? extends OutputBatch> outputs;

        private final String transferId;

        ListEntry(String transferId, List<? extends OutputBatch> outputs) {
            this.outputs = outputs;
            this.transferId = transferId;
        }

        @Override
        public String getDataId() {
            // A list entry reports the id of its first output only; an empty list yields null.
            return outputs.stream().map(output -> output.getDataId().getIdentifier()).findFirst().orElse(null);
        }

        @Override
        public String getTransferId() {
            return transferId;
        }

        @Override
        public void release() {
            // Each output is closed in its own try, so one failing close does not keep the rest
            // from being released.
            for (OutputBatch output : outputs) {
                try {
                    output.close();
                } catch (Throwable t) {
                    logger.warn("Unable to properly release data output", t);
                }
            }
        }
    }

    /**
     * Entries wait here in arrival order until pollNextEntry hands them out. The concurrent queue
     * lets upload callers and listener threads add and poll without locking.
     */
    private final Queue<Entry> pendingEntries = new ConcurrentLinkedQueue<>();

    /**
     * Number of dispatched entries whose response or failure has not come back yet. It is
     * incremented only in pollNextEntry and decremented only in releaseUploadSlot.
     */
    private final AtomicInteger ongoingUploads = new AtomicInteger(0);

    private final UploadListener listener;

    private final DataUploadService uploadService;

    private final ThreadPool threadPool;

    /**
     * With the default of 1, uploads are strictly sequential. With 2, a third queued entry waits
     * until one of the first two reports back.
     */
    private int maxConcurrentUploads = 1;

    private class UploadListener extends DataUploadListener {

        public UploadListener(FederateTask.TaskListener taskListener) {
            super(taskListener);
        }

        @Override
        public void onEvent(TaskEvent.DataUploadResponseEvent event) {
            // The slot is freed before dispatchNext; otherwise, with a limit of 1, the next entry
            // would see the limit reached and stay queued. The finally passes the event on to
            // DataUploadListener even if dispatching throws.
            try {
                logger.trace("Got upload response for transfer {}, trying a new upload from the queue", event.getTransferId());
                releaseUploadSlot();
                dispatchNext();
            } finally {
                super.onEvent(event);
            }
        }

        @Override
        public void onEvent(TaskEvent.DataUploadFailureEvent event) {
            // A failure drops everything still queued rather than sending it; uploads already in
            // flight are not touched. The finally still forwards the failure event.
            try {
                logger.trace("Got upload failure for transfer {}, purging the queue", event.getTransferId());
                releaseUploadSlot();
                purgeQueue();
            } finally {
                super.onEvent(event);
            }
        }
    }

    private void releaseUploadSlot() {
        int count = ongoingUploads.decrementAndGet();
        assert count >= 0 : "Ongoing data uploads counter got negative: " + count;
    }

    public AbstractDataUploader(FederateTask.TaskListener taskListener, DataUploadService uploadService, ThreadPool threadPool) {
        this.listener = new UploadListener(taskListener);
        this.uploadService = uploadService;
        this.threadPool = threadPool;
    }

    @Override
    public void setMaxConcurrentUploads(int maxConcurrentUploads) {
        this.maxConcurrentUploads = maxConcurrentUploads;
    }

    @Override
    public void upload(List<? extends OutputBatch> outputs) {

        // A random transfer id is generated only when trace logging is on, to tie the trace lines
        // together; otherwise every entry carries null.
        String transferId;

        if (logger.isTraceEnabled()) {

            transferId = UUID.randomUUID().toString();

            for (OutputBatch output : outputs) {
                logger.trace("[{}] packet with transfer ID {} will be sent to {}",
                        output.getDataId(), transferId, Arrays.toString(output.getTargetNodes()));
            }
        } else {
            transferId = null;
        }

        // The upload event is reported before the entry is queued, so it precedes any response,
        // failure or cancel event for the same entry.
        listener.onEvent(new TaskEvent.DataUploadEvent(transferId));

        pendingEntries.add(new ListEntry(transferId, outputs));
        dispatchNext();
    }

    @Override
    public void upload(OutputBatch output) {

        String transferId;

        if (logger.isTraceEnabled()) {

            transferId = UUID.randomUUID().toString();

            logger.trace("[{}] packet with transfer ID {} will be sent to {}",
                    output.getDataId(), transferId, Arrays.toString(output.getTargetNodes()));
        } else {
            transferId = null;
        }

        listener.onEvent(new TaskEvent.DataUploadEvent(transferId));

        pendingEntries.add(new SingleEntry(transferId, output));
        dispatchNext();
    }

    /**
     * Takes at most one entry per call; further entries are pulled by later calls from upload or
     * from the response listener.
     */
    private void dispatchNext() {
        pollNextEntry().ifPresent(entry -> {
            threadPool.executor("federate.data").execute(() -> {
                try {
                    // If starting the upload throws, the entry is released and a failure event is
                    // fed to the listener. The listener then frees the slot taken by pollNextEntry
                    // and purges the queue.
                    uploadEntry(entry);
                } catch (Throwable t) {
                    try {
                        entry.release();
                    } finally {
                        listener.onEvent(new TaskEvent.DataUploadFailureEvent(t, entry.getTransferId()));
                    }
                }
            });
        });
    }

    /**
     * Any entry that is not a SingleEntry is cast to and handled as a ListEntry.
     */
    protected void uploadEntry(Entry entry) {
        logger.trace("[{}] Uploading packet with ID {}", entry.getDataId(), entry.getTransferId());
        if (entry instanceof SingleEntry) {
            uploadService.upload(((SingleEntry) entry).output, listener, entry.getTransferId());
        } else {
            uploadService.upload(((ListEntry) entry).outputs, listener, entry.getTransferId());
        }
    }

    // Takes the next pending entry unless the concurrent upload limit is reached
    private synchronized Optional<Entry> pollNextEntry() {
        Entry entry;
        // The limit check and the slot increment happen under the same lock, so two concurrent
        // dispatches cannot both take the last slot.
        if ((isUploadLimitReached()) || (entry = pendingEntries.poll()) == null) {
            return Optional.empty();
        }
        ongoingUploads.incrementAndGet();
        return Optional.of(entry);
    }

    private boolean isUploadLimitReached() {
        return ongoingUploads.get() >= maxConcurrentUploads;
    }

    /**
     * Drains the whole queue even when a step fails. The first error is kept and later ones are
     * added to it as suppressed. It is rethrown only after the loop, wrapped by
     * Throwables.propagate if it is checked.
     */
    protected void purgeQueue() {
        Entry entry;
        Throwable throwable = null;
        while ((entry = pendingEntries.poll()) != null) {
            try {
                entry.release();
                listener.onEvent(new TaskEvent.DataUploadCancelEvent(entry.getTransferId()));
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
    public void onCancel() {
        purgeQueue();
    }

    @Override
    public void close() {
        purgeQueue();
        int value;
        // Close does not wait for uploads already in flight; their count is only logged.
        if ((value = ongoingUploads.get()) != 0) {
            logger.trace("Closed data upload queue with {} ongoing uploads", value);
        }
    }

    @VisibleForTesting
    int getOngoingUploadCount() {
        return ongoingUploads.get();
    }

    @VisibleForTesting
    int getQueueSize() {
        return pendingEntries.size();
    }
}
