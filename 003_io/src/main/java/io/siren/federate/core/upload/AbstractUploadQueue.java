/*
 * Queues data outputs for upload and hands them to the DataUploadService at most
 * maxConcurrentUploads at a time. Each upload call emits a start event, enqueues one entry and
 * tries to start it. Every event the upload service later reports through the inner listener
 * counts as one finished upload, which frees a slot and starts the next entry. Cancelling or
 * closing drops the entries not yet started, releasing their outputs and emitting one cancel event
 * per entry.
 */
package io.siren.federate.core.upload;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.data.common.DataOutput;
import io.siren.federate.core.task.Task.TaskListener;
import io.siren.federate.core.task.UploadEvents;
import io.siren.federate.core.upload.DataUploadService;
import io.siren.federate.core.upload.UploadEventListener;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractUploadQueue implements UploadQueue {

    private final Queue<QueueEntry> entries = new ConcurrentLinkedQueue<QueueEntry>();

    /**
     * Counts uploads handed to the service and not yet reported back; compared with
     * maxConcurrentUploads to decide whether another entry may start.
     */
    private AtomicInteger ongoingUploads = new AtomicInteger(0);

    private final UploadQueueListener listener;
    private final DataUploadService uploadService;
    /**
     * Defaults to one upload at a time; a new limit takes effect at the next drain.
     */
    private int maxConcurrentUploads = 1;
    
    private final static Logger LOG = LoggerFactory.getLogger(AbstractUploadQueue.class);
    
    public AbstractUploadQueue(TaskListener taskListener, DataUploadService uploadService) {
        this.listener = new UploadQueueListener(taskListener);
        this.uploadService = uploadService;
    }

    @Override
    public void setMaxConcurrentUploads(int maxConcurrentUploads) {
        this.maxConcurrentUploads = maxConcurrentUploads;
    }

    @Override
    public void upload(List<? extends DataOutput> outputs) {
    	// Sent through forward, which skips the slot accounting in onEvent, so start events do not
    	// free a slot.
    	listener.forward(new UploadEvents.UploadStartEvent());
        entries.add(new OutputListEntry(outputs));
        drainQueue();
    }

    @Override
    public void upload(DataOutput output) {
    	listener.forward(new UploadEvents.UploadStartEvent());
        entries.add(new OutputEntry(output));
        drainQueue();
    }

    /**
     * Synchronized because both upload calls and upload-service callbacks drain; the capacity
     * check, poll and increment must not interleave, and at most one entry starts per call.
     */
    private synchronized void drainQueue() {
        if (!isAtCapacity()) {
            QueueEntry entry;
            if ((entry = entries.poll()) != null) {
                ongoingUploads.incrementAndGet();
                if (entry instanceof OutputEntry) {
                    uploadService.upload(((OutputEntry)entry).output, listener);
                } else {
                    uploadService.upload(((OutputListEntry)entry).outputs, listener);
                }
            } 
        }
    }

    private boolean isAtCapacity() {
        return ongoingUploads.get() >= maxConcurrentUploads;
    }

    private void cancelPending() {
    	QueueEntry entry;
        // Only pending entries are taken; uploads already handed to the service are left running.
        while ((entry = entries.poll()) != null) {
        	entry.release();
        	listener.forward(new UploadEvents.UploadCancelEvent());
        }
    }

    @Override
    public void cancelAll() {
        cancelPending();
    }

    @Override
    public void close() {
        cancelPending();
        // Closing does not wait for running uploads; their count is only logged at trace level.
        int value = ongoingUploads.get();
        if (value != 0) {
        	LOG.trace("Closed data upload queue with {} ongoing uploads", value);
        } 
    }

    @VisibleForTesting
    int getOngoingUploads() {
        return ongoingUploads.get();
    }

    @VisibleForTesting
    Queue getQueue() {
        return entries;
    }

    private static abstract class QueueEntry {
    	abstract void release();
    }

    private static final class OutputListEntry extends QueueEntry {

        private final List<? extends DataOutput> outputs;
        
        private final static Logger LOG = LoggerFactory.getLogger(OutputListEntry.class);

        OutputListEntry(List<? extends DataOutput> outputs) {
            this.outputs = outputs;
        }
        @Override
        void release() {
            // A failure releasing one output is logged and the loop goes on, so the remaining
            // outputs are still released.
            for (DataOutput output: outputs) {
                try {
                    output.release();
                } catch(Throwable t) {
                    LOG.warn("Unable to properly release data output", t);
                }
            }
        }
    }

    private static final class OutputEntry extends QueueEntry {

        private final DataOutput output;
        
        private final static Logger LOG = LoggerFactory.getLogger(OutputEntry.class);

        OutputEntry(DataOutput output) {
            this.output = output;
        }
        @Override
        void release() {
            try {
                output.release();
            } catch(Throwable t) {
                LOG.warn("Unable to properly release data output", t);
            }
        }
    }

    private class UploadQueueListener extends UploadEventListener {

        public UploadQueueListener(TaskListener taskListener) {
            super(taskListener);
        }

        private void forward(UploadEvents.UploadEvent event) {
            super.onEvent(event);
        }

        @Override
        public void onEvent(UploadEvents.UploadEvent event) {
            try {
                // Decrementing before draining lets the drain see the freed slot.
                ongoingUploads.decrementAndGet();
                drainQueue();
            } finally {
                // In finally so the task listener receives the event even if starting the next
                // upload throws.
                super.onEvent(event);
            }
        }

    }
}
