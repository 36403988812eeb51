/*
 * Routes execution outputs to per-node buffers, keyed by each output's first target node. Each
 * buffer uploads in groups of about maxPacketSize bytes through one shared uploader that allows
 * maxConcurrentUploads uploads at once. enqueue splits each output onto this sink's allocator and
 * appends it to its node's buffer, which uploads once its own pending bytes reach the threshold.
 * flush asks every buffer to upload, and close releases whatever is still queued before closing
 * the uploader.
 */
package io.siren.federate.core.task.exec.upload;

import com.google.common.base.Throwables;

import io.siren.federate.core.io.cache.ExecutionOutput;
import io.siren.federate.core.io.tuple.upload.ChannelExchangeQueue;
import io.siren.federate.core.io.tuple.upload.Uploader;
import io.siren.federate.core.network.DataUploadService;
import io.siren.federate.core.task.Task2;
import io.siren.federate.core.task.exec.Sink;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.core.IOUtils;
import org.elasticsearch.core.Releasable;
import org.elasticsearch.threadpool.ThreadPool;

public class HashPartitionSink implements Sink {

    private static final Logger LOG = LogManager.getLogger(HashPartitionSink.class);
    private final Uploader uploader;
    private final BufferAllocator allocator;
    private final AtomicInteger pendingCount = new AtomicInteger(0);

    /**
     * One buffer per target node name, created on first use by computeIfAbsent, so concurrent
     * enqueues for the same node share a single buffer.
     */
    private final ConcurrentHashMap<String, NodeBuffer> nodeBuffers;
    private final long maxPacketSize;

    public HashPartitionSink(Task2.ResultBuilder taskListener, DataUploadService dataUploadService, BufferAllocator bufferAllocator,
                             ThreadPool threadPool, int maxConcurrentUploads, long maxPacketSize, int numberOfNodes) {
        this.allocator = bufferAllocator;
        this.uploader = new ChannelExchangeQueue(taskListener, dataUploadService, threadPool);
        this.uploader.setMaxConcurrentUploads(maxConcurrentUploads);
        this.nodeBuffers = new ConcurrentHashMap<>(numberOfNodes);
        this.maxPacketSize = maxPacketSize;
    }

    @Override
    public int getCount() {
        return pendingCount.get();
    }

    public void enqueue(final ExecutionOutput dataOutput) {
        // Only the first listed node is used, so an output naming several nodes goes to the first
        // one alone.
        String targetNode = dataOutput.getTargetNodes()[0]; //TODO - we're assuming only one node!

        // Counted before buffering and never decreased here, so getCount reports every enqueued
        // output's size.
        pendingCount.addAndGet(dataOutput.size());

        NodeBuffer nodeOutputs = nodeBuffers.computeIfAbsent(targetNode, nodeName -> new NodeBuffer(nodeName));

        // The buffer queues the split copy made with this sink's allocator, and NodeBuffer.close
        // releases only what it queued.
        nodeOutputs.append(dataOutput.splitNew(allocator));
    }

    @Override
    public void flush() {
        // Each buffer sends at least one group. A buffer holding more than maxPacketSize bytes
        // keeps going only until no more than that remain.
        nodeBuffers.values().forEach((nodeBuffer)->nodeBuffer.uploadBatches());
    }

    @Override
    public void close() {
        try {
            // IOUtils.close tries to close every buffer. Only an IOException is wrapped here, and
            // the uploader is closed in finally either way.
            IOUtils.close(nodeBuffers.values());
        } catch (IOException e) {
            throw new ElasticsearchException("Failed to close collectors", e);
        } finally {
            uploader.close();
        }
    }

    @Override
    public void accept(ExecutionOutput o) {
        this.enqueue(o);
    }

    /**
     * A per-node queue with its own pending byte count and upload flag, so nodes fill and upload
     * independently while sharing the sink's uploader and threshold.
     */
    private class NodeBuffer implements Releasable {

        private final ConcurrentLinkedQueue<ExecutionOutput> queue;
        private final String targetNode;
        private final AtomicLong pendingBytes;
        private final AtomicBoolean flushing;

        NodeBuffer(final String targetNode) {
            this.queue = new ConcurrentLinkedQueue<>();
            this.targetNode = Objects.requireNonNull(targetNode);
            this.pendingBytes = new AtomicLong(0L);
            this.flushing = new AtomicBoolean(false);
        }

        private void append(final ExecutionOutput output) {
            queue.add(output);
            // The check uses the total returned by addAndGet, so appends made concurrently by
            // other threads count toward the threshold.
            long currentSizeInBytes = pendingBytes.addAndGet(output.getByteSize());
            if (currentSizeInBytes >= maxPacketSize) {
                uploadBatches();
            }
        }

        /**
         * Builds groups the same way BroadcastSink does: each group fills until it reaches
         * maxPacketSize, and the loop repeats while more than maxPacketSize bytes are pending.
         * With a threshold of 100 and outputs of 70 and 50 bytes, one group of 120 bytes is sent
         * and the loop stops. A thread that finds the flag already set returns immediately.
         */
        private void uploadBatches() {
            if (flushing.compareAndSet(false, true)) {
                do {
                    assert pendingBytes.get() == 0 || !queue.isEmpty();
                    long selectionSize = 0;
                    List<ExecutionOutput> selectionList = new ArrayList<>();
                    //TODO - it would be better to take the whole thing rather than just bits and pieces...
                    while (selectionSize < maxPacketSize) {
                        ExecutionOutput output = queue.poll();
                        if (output == null) {
                            break; // we have emptied the queue
                        }
                        selectionList.add(output);
                        long outputSize = output.getByteSize();
                        selectionSize += outputSize;
                        pendingBytes.addAndGet(-outputSize);
                    }
                    if (!selectionList.isEmpty()) {
                        LOG.debug("Uploading {} packets to node {} for a total of {} bytes",
                                selectionList.size(), targetNode, selectionSize);
                        uploader.upload(selectionList);
                    }
                } while(pendingBytes.get() > maxPacketSize);

                flushing.set(false);
            }
        }

        @Override
        public void close() {
            Throwable throwable = null;
            for (ExecutionOutput output: queue) {
                LOG.debug("[{}][{}][{}] An output in the hash partitioner was not uploaded, likely due to an execution error.",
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
            this.queue.clear();

            if (throwable != null) {
                throw Throwables.propagate(throwable);
            }
        }
    }
}
