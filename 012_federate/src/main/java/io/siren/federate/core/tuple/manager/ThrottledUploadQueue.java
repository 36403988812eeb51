/*
 * Queues single outputs or output lists for upload and lets the upload service run at most
 * maxConcurrentUploads of them at once. Each add emits a Queued event and tries to start the next
 * entry; the inner listener treats every event the upload service reports as the end of one
 * upload, lowering the running count and starting the next queued entry before passing the event
 * on. Cancel and close release every entry still waiting, not those already running, emitting
 * Released for each.
 */
package io.siren.federate.core.tuple.manager;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.data.model.DataOutput;
import io.siren.federate.core.upload.DataUploadService;
import io.siren.federate.core.upload.ForwardingTaskListener;
import io.siren.federate.core.task.TaskEvents;
import io.siren.federate.core.task.Task.TaskListener;

import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ThrottledUploadQueue implements UploadQueue {
    /**
     * Thread-safe FIFO of entries not yet started; an entry leaves it either by being uploaded or
     * by being released.
     */
    private final Queue<UploadEntry> entries = new ConcurrentLinkedQueue<>();
    /**
     * Uploads started but not yet reported back; pollNext raises it, and each event reaching
     * UploadEventListener.onEvent lowers it.
     */
    private AtomicInteger ongoingUploads = new AtomicInteger(0);
    private final UploadEventListener eventListener;
    private final DataUploadService uploadService;
    /**
     * Defaults to 1, so entries upload strictly one after another until the limit is raised.
     */
    private int maxConcurrentUploads = 1;
    private static final Logger logger = LoggerFactory.getLogger(ThrottledUploadQueue.class);

    public ThrottledUploadQueue(TaskListener taskListener, DataUploadService uploadService) {
        this.eventListener = new ThrottledUploadQueue.UploadEventListener(taskListener);
        this.uploadService = uploadService;
    }

    @Override
    public void setMaxConcurrentUploads(int maxConcurrentUploads) {
        this.maxConcurrentUploads = maxConcurrentUploads;
    }

    @Override
    public void add(List<? extends DataOutput> outputs) {
        // forward bypasses the counter, so the Queued event is not counted as a finished upload.
        this.eventListener.forward(new TaskEvents.Queued());
        this.entries.add(new ListOutputEntry(outputs));
        this.drainNext();
    }

    @Override
    public void add(DataOutput output) {
        this.eventListener.forward(new TaskEvents.Queued());
        this.entries.add(new SingleOutputEntry(output));
        this.drainNext();
    }

    /**
     * Starting happens under this object's lock; e.g. with a limit of 1, adding A starts it (count
     * 1), adding B leaves B queued, and A's event drops the count to 0 and starts B.
     */
    private synchronized void drainNext() {
        this.pollNext().ifPresent(entry -> {
            if (entry instanceof SingleOutputEntry) {
                this.uploadService.upload(((SingleOutputEntry) entry).output, this.eventListener);
            } else {
                this.uploadService.upload(((ListOutputEntry) entry).outputs, this.eventListener);
            }
        });
    }

    private synchronized Optional<UploadEntry> pollNext() {
        UploadEntry entry;
        // The limit check and the poll run together under the lock, so two threads cannot both
        // pass the check and exceed the limit.
        if (!this.isAtLimit() && (entry = this.entries.poll()) != null) {
            this.ongoingUploads.incrementAndGet();
            return Optional.of(entry);
        }
        return Optional.empty();
    }

    private boolean isAtLimit() {
        return this.ongoingUploads.get() >= this.maxConcurrentUploads;
    }

    private void releaseAll() {
        UploadEntry entry;
        while ((entry = this.entries.poll()) != null) {
            // The whole queue is drained even when releases fail, since each entry catches and
            // logs its own failures.
            entry.release();
            this.eventListener.forward(new TaskEvents.Released());
        }
    }

    @Override
    public void cancel() {
        this.releaseAll();
    }

    @Override
    public void close() {
        // Running uploads are not waited for; their count is only logged.
        this.releaseAll();
        int value = this.ongoingUploads.get();
        if (value != 0) {
            logger.trace("Closed data upload queue with {} ongoing uploads", value);
        }

    }

    @VisibleForTesting
    int getOngoingUploads() {
        return this.ongoingUploads.get();
    }

    @VisibleForTesting
    Queue getEntries() {
        return this.entries;
    }

    private class UploadEventListener extends ForwardingTaskListener {
        public UploadEventListener(TaskListener taskListener) {
            super(taskListener);
        }

        /**
         * Sends an event straight to the wrapped listener without touching the upload count, for
         * events the queue itself raises.
         */
        private void forward(TaskEvents.Event event) {
            super.onEvent(event);
        }

        @Override
        public void onEvent(TaskEvents.Event event) {
            try {
                // Every event arriving here counts as one finished upload; decrementing before
                // drainNext frees the slot that pollNext then fills.
                ThrottledUploadQueue.this.ongoingUploads.decrementAndGet();
                ThrottledUploadQueue.this.drainNext();
            } finally {
                // finally passes the event on even if starting the next upload throws.
                super.onEvent(event);
            }

        }
    }

    private static final class ListOutputEntry extends UploadEntry {
        private final List<? extends DataOutput> outputs;
        private static final Logger logger = LoggerFactory.getLogger(ThrottledUploadQueue.ListOutputEntry.class);

        ListOutputEntry(List<? extends DataOutput> outputs) {
            this.outputs = outputs;
        }

        @Override
        void release() {
            for (DataOutput output : this.outputs) {
                try {
                    output.release();
                } catch (Throwable t) {
                    logger.warn("Unable to properly release data output", t);
                }
            }

        }
    }

    private static final class SingleOutputEntry extends UploadEntry {
        private final DataOutput output;
        private static final Logger logger = LoggerFactory.getLogger(ThrottledUploadQueue.SingleOutputEntry.class);

        SingleOutputEntry(DataOutput output) {
            this.output = output;
        }

        @Override
        void release() {
            try {
                this.output.release();
            } catch (Throwable t) {
                logger.warn("Unable to properly release data output", t);
            }

        }
    }

    private abstract static class UploadEntry {
        abstract void release();
    }
}
