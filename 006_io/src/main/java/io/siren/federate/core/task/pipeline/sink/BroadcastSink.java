/*
 * Queues data outputs and uploads them in size-bounded groups through a NodeUploader limited to
 * one concurrent upload. add enqueues an output and drains once the queued bytes reach
 * maxPacketSize. open drains everything left, and release closes whatever outputs remain before
 * shutting down the uploader. A compare-and-set flag lets only one thread drain at a time; a
 * thread that loses the race returns at once and leaves its output for the draining thread or a
 * later drain.
 */
package io.siren.federate.core.task.pipeline.sink;

import com.google.common.base.Throwables;

import io.siren.federate.core.service.DataUploadService;
import io.siren.federate.core.task.Task;
import io.siren.federate.core.io.output.DataOutput;
import io.siren.federate.core.io.transport.upload.NodeUploader;
import io.siren.federate.core.io.transport.upload.Uploader;
import io.siren.federate.core.pipeline.Sink;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.threadpool.ThreadPool;

/**
 * Broadcasts data to a set of nodes.
 */
public class BroadcastSink implements Sink {

    private static final Logger logger = LogManager.getLogger(BroadcastSink.class);

    private final Uploader uploader;
    /**
     * The sum of the record counts of every output added; the shown code never lowers it.
     */
    private final AtomicInteger pendingCount = new AtomicInteger(0);
    private final ConcurrentLinkedQueue<DataOutput> outputQueue = new ConcurrentLinkedQueue<>();
    /**
     * Bytes of outputs that are queued but not yet taken by a drain.
     */
    private final AtomicLong queuedBytes = new AtomicLong(0);
    private final AtomicBoolean flushing;
    private final int maxPacketSize;

    public BroadcastSink(Task.TaskListener task, DataUploadService uploader, ThreadPool threadPool, int maxPacketSize) {
        this.uploader = new NodeUploader(task, uploader, threadPool);
        this.uploader.setMaxConcurrentUploads(1); // One upload at a time
        this.flushing = new AtomicBoolean(false);
        this.maxPacketSize = maxPacketSize;
    }

    @Override
    public int getCount() {
        return pendingCount.get();
    }

    public void add(DataOutput output) {
        outputQueue.add(output);
        pendingCount.addAndGet(output.getCount());
        // With maxPacketSize 1000, adds of 400, 400 and 300 bytes reach 1100 on the third add and
        // trigger a drain.
        if (queuedBytes.addAndGet(output.getSizeInBytes()) >= maxPacketSize) {
            drain(false);
        }
    }

    @Override
    public void open() {
        // Draining all, the do-while uploads every queued output here, even a tail below
        // maxPacketSize.
        drain(true);
    }

    // Only one thread drains the queue at a time; uploads are grouped up to maxPacketSize bytes.
    private void drain(boolean drainAll) {
        if (flushing.compareAndSet(false, true)) {
            do {
                long selectionSize = 0L;
                List<DataOutput> selectionList = new ArrayList<>();
                // A group stops only once it reaches maxPacketSize, so it can go past it by one
                // output: 400, 400 and 300 bytes go out together as 1100.
                while (selectionSize < maxPacketSize) {
                    DataOutput output = outputQueue.poll();
                    if (output == null) {
                        break;
                    }
                    selectionList.add(output);
                    long outputSize = output.getSizeInBytes();
                    selectionSize += outputSize;
                    queuedBytes.addAndGet(-outputSize);
                }
                if (!selectionList.isEmpty()) {
                    logger.debug("Uploading {} packets to nodes {} for a total of {} bytes", selectionList.size(), selectionList.get(0).getTargetNodes(), selectionSize);
                    uploader.upload(selectionList);
                }
            } while (drainAll ? !outputQueue.isEmpty() : queuedBytes.get() > maxPacketSize);
            flushing.set(false);
        }
    }

    @Override
    public void release() {
        Throwable throwable = null;
        try {
            // Outputs still queued here were never uploaded. Each one is closed, with the first
            // failure kept and later ones added to it as suppressed.
            for (DataOutput output : outputQueue) {
                logger.debug("[{}][{}][{}] An output in the broadcast sink was not uploaded, likely due to an execution error.", output.getJobId(), output.getTaskId(), output.getPacketId());
                try {
                    output.close();
                }
                catch(Throwable t) {
                    if (throwable == null) {
                        throwable = t;
                    }
                    else {
                        throwable.addSuppressed(t);
                    }
                }
            }
            outputQueue.clear();
        }
        finally {
            // The uploader is shut down even if closing the outputs fails, and the kept failure is
            // rethrown afterwards.
            uploader.shutdown();
        }
        if (throwable != null) {
            throw Throwables.propagate(throwable);
        }
    }

    @Override
    public void accept(Object output) {
        add((DataOutput) output);
    }
}
