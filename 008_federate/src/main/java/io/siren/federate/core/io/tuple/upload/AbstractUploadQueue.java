/*
 * Queues outputs for upload and runs them on the federate.data thread pool, with at most
 * maxConcurrentUploads in flight at once. Each upload call publishes a DataUploadEvent, queues an
 * entry and tries to start one. A slot is taken when an entry is polled and given back when the
 * ListenerAdapter receives a response or failure event. A response starts the next queued entry,
 * while a failure, a rejected submission or an error thrown while uploading releases that entry's
 * outputs and cancels and releases every entry still queued. Closing drops queued entries but
 * leaves uploads in flight alone.
 */
package io.siren.federate.core.io.tuple.upload;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;

import io.siren.federate.core.io.cache.ExecutionOutput;
import io.siren.federate.core.network.DataUploadService;
import io.siren.federate.core.network.TaskEventPublisher;
import io.siren.federate.core.task.TaskEvent;
import io.siren.federate.core.task.Task2;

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
import org.elasticsearch.threadpool.ThreadPool;

public abstract class AbstractUploadQueue implements Uploader {
    /**
     * Entries waiting for a free slot; a concurrent queue lets upload calls and response callbacks
     * on other threads add and poll without a lock.
     */
    private final Queue<UploadEntry> queue = new ConcurrentLinkedQueue<>();
    /**
     * Slots in use: incremented in pollNextEntry and decremented by releaseUpload on a response or
     * failure event.
     */
    private final AtomicInteger ongoingUploads = new AtomicInteger(0);
    private final ListenerAdapter listener;
    private final DataUploadService uploadService;
    private final ThreadPool threadPool;
    /**
     * Defaults to one, so uploads run one after another unless raised; a new limit only takes
     * effect at the next poll.
     */
    private int maxConcurrentUploads = 1;

    private static final Logger LOGGER = LogManager.getLogger(AbstractUploadQueue.class);


    public AbstractUploadQueue(Task2.ResultBuilder taskListener, DataUploadService uploadService, ThreadPool threadPool) {
        this.listener = new ListenerAdapter(taskListener);
        this.uploadService = uploadService;
        this.threadPool = threadPool;
    }

    /**
     * Called once per finished upload; the assertion catches a response or failure event that
     * arrives without a matching poll.
     */
    private void releaseUpload() {
        int count = this.ongoingUploads.decrementAndGet();
        assert count >= 0 : "Ongoing data uploads counter got negative: " + count;
    }

    @Override
    public void setMaxConcurrentUploads(int maxConcurrentUploads) {
        this.maxConcurrentUploads = maxConcurrentUploads;
    }

    @Override
    public void upload(List<? extends ExecutionOutput> outputs) {
        // A random transfer ID is made only when trace logging is on, so otherwise every entry and
        // event carries a null transfer ID.
        String transferId;
        if (LOGGER.isTraceEnabled()) {
            transferId = UUID.randomUUID().toString();
            for (ExecutionOutput output : outputs) {
                LOGGER.trace("[{}] packet with transfer ID {} will be sent to {}", output.getQueryId(), transferId,
                        Arrays.toString(output.getTargetNodes()));
            }
        } else {
            transferId = null;
        }
        // The upload event is published before the entry is queued, so listeners see it even if
        // scheduling then fails.
        listener.publishCompleted(new TaskEvent.DataUploadEvent(transferId));
        queue.add(new MultiOutputEntry(transferId, outputs));
        // Starts at most one entry; when all slots are taken the entry waits until a response
        // polls it.
        scheduleNextUpload();
    }

    @Override
    public void upload(ExecutionOutput output) {
        String transferId;
        if (LOGGER.isTraceEnabled()) {
            transferId = UUID.randomUUID().toString();
            LOGGER.trace("[{}] packet with transfer ID {} will be sent to {}", output.getQueryId(), transferId,
                    Arrays.toString(output.getTargetNodes()));
        } else {
            transferId = null;
        }
        listener.publishCompleted(new TaskEvent.DataUploadEvent(transferId));
        queue.add(new SingleOutputEntry(transferId, output));
        scheduleNextUpload();
    }

    private void scheduleNextUpload() {
        // Failure path shared by rejection and by errors thrown while uploading: outputs are
        // released first, and the failure is published in finally so the slot is freed and the
        // queue purged even if release throws.
        BiConsumer<UploadEntry, Throwable> onError = (entry, err) -> {
            try {
                entry.release();
            } finally {
                this.listener.publishFailed(new TaskEvent.DataUploadFailureEvent(err, entry.getTransferId()));
            }
        };
        pollNextEntry().ifPresent((entry) -> {
            try {
                threadPool
                        .executor("federate.data")
                        .execute(() -> {
                            try {
                                // Stamped on the worker just before the upload, so the measured
                                // queue latency covers both the time in the queue and the wait for
                                // a pool thread.
                                entry.setQueueingStopTimestamp(System.currentTimeMillis());
                                uploadEntry(entry);
                            } catch (Throwable t) {
                                onError.accept(entry, t);
                            }
                        });
            } catch (RejectedExecutionException ex) {
                // A rejected submission never runs, so its slot is freed here through the failure
                // event.
                LOGGER.trace("[{}] Rejected upload of packet with ID {}", entry.getSourceName(), entry.getTransferId());
                onError.accept(entry, ex);
            }
        });
    }

    protected void uploadEntry(UploadEntry entry) {
        LOGGER.trace("[{}] Uploading packet with ID {}", entry.getSourceName(), entry.getTransferId());
        entry.run();
    }

    /**
     * Synchronized so the capacity check, the poll and the increment happen as one step, and two
     * threads cannot both see a free slot and go past the limit. Example with a limit of 1: the
     * first upload takes the slot (0 to 1), a second finds 1 >= 1 and stays queued until a
     * response brings the counter back to 0.
     */
    private synchronized Optional<UploadEntry> pollNextEntry() {
        UploadEntry entry;
        if (isAtCapacity() || (entry = queue.poll()) == null) {
            return Optional.empty();
        } else {
            ongoingUploads.incrementAndGet();
            return Optional.of(entry);
        }
    }

    private boolean isAtCapacity() {
        return ongoingUploads.get() >= maxConcurrentUploads;
    }

    /**
     * Drains the queue, releasing each entry's outputs and publishing a cancel event for it; the
     * first error is kept, later ones are added to it as suppressed, and it is rethrown only after
     * every entry has been handled. Uploads in flight are not touched.
     */
    protected void purgeQueue() {
        UploadEntry entry;
        Throwable throwable = null;
        while ((entry = queue.poll()) != null) {
            try {
                entry.release();
                this.listener.publishCancelled(new TaskEvent.DataUploadCancelEvent(entry.getTransferId()));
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
        purgeQueue();
        // Uploads still running are only counted for the trace log; their slots are freed by later
        // response or failure events.
        int value = ongoingUploads.get();
        if (value != 0) {
            LOGGER.trace("Closed data upload queue with {} ongoing uploads", value);
        }
    }

    @VisibleForTesting
    int getOngoingCount() {
        return ongoingUploads.get();
    }

    @VisibleForTesting
    int getQueuedCount() {
        return queue.size();
    }

    /**
     * An entry stands for one transfer: run sends it, and release closes its outputs when it will
     * not be sent.
     */
    protected interface UploadEntry {
        void run();

        long getQueueLatency();

        void setQueueingStopTimestamp(long queueingStopTimestamp);

        String getSourceName();

        void release();

        String getTransferId();
    }

    private final class SingleOutputEntry implements UploadEntry {
        private final static Logger LOGGER = LogManager.getLogger(SingleOutputEntry.class);
        private final ExecutionOutput output;
        private final long queuedAt;
        private long queueingStopTimestamp;
        private final Runnable uploadTask;
        private final String transferId;

        SingleOutputEntry(String transferId, final ExecutionOutput output) {
            this.queuedAt = System.currentTimeMillis();
            this.output = output;
            this.transferId = transferId;
            // The upload task is wrapped with preserveContext here, so it runs under the thread
            // context of the thread that called upload rather than that of the pool thread.
            this.uploadTask = AbstractUploadQueue.this.threadPool
                    .getThreadContext()
                    .preserveContext(() -> AbstractUploadQueue.this.uploadService.uploadData(output, AbstractUploadQueue.this.listener, getTransferId(), getQueueLatency()));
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
        public long getQueueLatency() {
            // Queue latency in milliseconds, for example queued at 1000 and started at 1250 gives
            // 250; the upload lambda reads it only when it runs, after the stamp has been set.
            return queueingStopTimestamp - queuedAt;
        }

        @Override
        public String getSourceName() {
            return output.getQueryId();
        }

        @Override
        public String getTransferId() {
            return this.transferId;
        }

        @Override
        public void release() {
            // Close failures are logged, not thrown, so one failing output cannot stop the rest of
            // a purge.
            try {
                this.output.close();
            } catch (Throwable t) {
                LOGGER.warn("Unable to properly release data output", t);
            }
        }
    }

    private final class MultiOutputEntry implements UploadEntry {
        private final static Logger LOGGER = LogManager.getLogger(MultiOutputEntry.class);
        private final List<? extends ExecutionOutput> outputs;
        private final long queuedAt;
        private long queueingStopTimestamp;
        private final Runnable uploadTask;
        private final String transferId;

        MultiOutputEntry(String transferId, List<? extends ExecutionOutput> outputs) {
            this.queuedAt = System.currentTimeMillis();
            this.outputs = outputs;
            this.transferId = transferId;
            this.uploadTask = AbstractUploadQueue.this.threadPool
                    .getThreadContext()
                    .preserveContext(
                            () -> AbstractUploadQueue.this.uploadService.uploadDataOutputs(outputs, AbstractUploadQueue.this.listener, getTransferId(), getQueueLatency()));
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
        public long getQueueLatency() {
            return queueingStopTimestamp - queuedAt;
        }

        @Override
        public String getSourceName() {
            // The first output's query ID names the entry; an empty list gives null.
            return outputs.stream().map(ExecutionOutput::getQueryId).findFirst().orElse(null);
        }

        @Override
        public String getTransferId() {
            return this.transferId;
        }

        @Override
        public void release() {
            // Each output is closed even when an earlier one fails to close.
            for (ExecutionOutput output : outputs) {
                try {
                    output.close();
                } catch (Throwable t) {
                    LOGGER.warn("Unable to properly release data output", t);
                }
            }
        }
    }

    /**
     * Listens for upload responses and failures: a response schedules the next queued upload, a failure purges the queue
     */
    private class ListenerAdapter extends TaskEventPublisher {
        public ListenerAdapter(Task2.ResultBuilder taskListener) {
            super(taskListener);
        }

        /**
         * A response frees the slot and starts the next queued entry; finally makes sure the event
         * is still passed on if scheduling throws.
         */
        @Override
        public void publishProgress(TaskEvent.DataUploadResponseEvent event) {
            try {
                LOGGER.trace("Got upload response for transfer {}, trying a new upload from the queue", event.getTransferId());
                releaseUpload();
                scheduleNextUpload();
            } finally {
                super.publishProgress(event);
            }
        }

        /**
         * A failure frees the slot and purges the queue, so the outputs still queued are cancelled
         * instead of sent; finally passes the event on even if the purge throws.
         */
        @Override
        public void publishFailed(TaskEvent.DataUploadFailureEvent event) {
            try {
                LOGGER.trace("Got upload failure for transfer {}, purging the queue", event.getTransferId());
                releaseUpload();
                purgeQueue();
            } finally {
                super.publishFailed(event);
            }
        }
    }
}
