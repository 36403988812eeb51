/*
 * Collects execution outputs and uploads them in groups of roughly maxPacketSize bytes, through an
 * uploader limited to one upload at a time. enqueue splits each output onto this sink's allocator
 * and queues it. Once pending bytes reach the threshold, enqueue uploads groups from the queue,
 * and flush uploads whatever is left. An atomic flag lets only one thread upload at a time, and
 * close releases any outputs still queued before closing the uploader.
 */
package io.siren.federate.core.task.exec.upload;

import com.google.common.base.Throwables;

import io.siren.federate.core.io.cache.ExecutionOutput;
import io.siren.federate.core.io.tuple.upload.ChannelExchangeQueue;
import io.siren.federate.core.io.tuple.upload.Uploader;
import io.siren.federate.core.network.DataUploadService;
import io.siren.federate.core.task.Task2;
import io.siren.federate.core.task.exec.Sink;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.threadpool.ThreadPool;

public class BroadcastSink implements Sink {

    private static final Logger LOG = LogManager.getLogger(BroadcastSink.class);
    private final Uploader uploader;
    private final BufferAllocator allocator;
    /**
     * Sum of size() over every enqueued output. It is never decreased here, so getCount reports
     * everything enqueued so far.
     */
    private final AtomicInteger pendingCount = new AtomicInteger(0);

    private final ConcurrentLinkedQueue<ExecutionOutput> outputQueue = new ConcurrentLinkedQueue<>();

    /**
     * Bytes queued but not yet taken for upload. enqueue adds to it and uploadBatches subtracts
     * from it.
     */
    private final AtomicLong pendingBytes = new AtomicLong(0);

    /**
     * Lets one thread drain at a time. A thread that loses the compareAndSet returns without
     * uploading, leaving the bytes to the active drainer or a later trigger.
     */
    private final AtomicBoolean flushing;
    private final long maxPacketSize;

    public BroadcastSink(Task2.ResultBuilder taskListener, DataUploadService dataUploadService, BufferAllocator bufferAllocator,
                  ThreadPool threadPool, long maxPacketSize) {
        this.allocator = bufferAllocator;
        this.uploader = new ChannelExchangeQueue(taskListener, dataUploadService, threadPool);
        this.uploader.setMaxConcurrentUploads(1); // send only one packet at a time.
        this.flushing = new AtomicBoolean(false);
        this.maxPacketSize = maxPacketSize;
    }

    @Override
    public int getCount() {
        return pendingCount.get();
    }

    public void enqueue(final ExecutionOutput dataOutput) {
        // Queues the result of splitNew with this sink's allocator, not the caller's object; close()
        // releases only what is queued here.
        outputQueue.add(dataOutput.splitNew(allocator));

        pendingCount.addAndGet(dataOutput.size());

        // Example with maxPacketSize 100: outputs of 60 and 50 bytes bring the pending bytes to
        // 110, which triggers an upload.
        if (pendingBytes.addAndGet(dataOutput.getByteSize()) >= maxPacketSize) {
            uploadBatches();
        }
    }

    @Override
    public void flush() {
        uploadBatches(true);
    }

    private void uploadBatches() {
        uploadBatches(false);
    }

    /**
     * Each group keeps taking outputs until its size reaches maxPacketSize, so it can overshoot by
     * the last output taken. With a threshold of 100 and outputs of 60, 50 and 30 bytes, the first
     * group holds 60 and 50. The remaining 30 bytes stay queued unless draining all.
     */
    private void uploadBatches(boolean drainAll) {
        if (flushing.compareAndSet(false, true)) {
            // A do-while takes at least one group even below the threshold, which is how flush()
            // sends the remainder. Unless draining all, looping stops once no more than
            // maxPacketSize bytes are pending, and those bytes wait for the next trigger.
            do {
                assert pendingBytes.get() == 0 || !outputQueue.isEmpty();
                long selectionSize = 0;
                List<ExecutionOutput> selectionList = new ArrayList<>();
                //TODO - it would be better to take the whole thing rather than just bits and pieces...
                while (selectionSize < maxPacketSize) {
                    ExecutionOutput output = outputQueue.poll();
                    if (output == null) {
                        break; // we have emptied the queue
                    }
                    selectionList.add(output);
                    long outputSize = output.getByteSize();
                    selectionSize += outputSize;
                    pendingBytes.addAndGet(-outputSize);
                }
                if (!selectionList.isEmpty()) {
                    LOG.debug("Uploading {} packets to nodes {} for a total of {} bytes",
                            selectionList.size(), selectionList.get(0).getTargetNodes(), selectionSize);
                    uploader.upload(selectionList);
                }
            } while (drainAll ? !outputQueue.isEmpty() : pendingBytes.get() > maxPacketSize);

            flushing.set(false);
        }
    }

    /**
     * Closes every output still queued, keeping the first failure and adding later ones as
     * suppressed. The uploader is closed in finally even if that loop throws, and the collected
     * failure is then rethrown unchecked through Throwables.propagate.
     */
    @Override
    public void close() {
        Throwable throwable = null;
        try {
            for (ExecutionOutput output : outputQueue) {
                LOG.debug("[{}][{}][{}] An output in the broadcast sink was not uploaded, likely due to an execution error.",
                        output.getQueryId(), output.getRequestId(), output.getDataId());
                try {
                    output.close();
                } catch (Throwable t) {
                    if (throwable == null) {
                        throwable = t;
                    } else {
                        throwable.addSuppressed(t);
                    }
                }
            }
            outputQueue.clear();
        } finally {
            uploader.close();
        }
        if (throwable != null) {
            throw Throwables.propagate(throwable);
        }
    }

    @Override
    public void accept(ExecutionOutput o) {
        this.enqueue(o);
    }
}
