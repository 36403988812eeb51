/*
 * Routes each data output to a buffer for its first target node and uploads each buffer in groups
 * of about maxPacketSize bytes through a shared NodeUploader that allows maxAsyncClients
 * concurrent uploads. A buffer flushes when its byte total reaches maxPacketSize, and open runs a
 * flush on every buffer. release closes all buffers, which closes any outputs still queued, and
 * then shuts the uploader down. Each buffer has its own flushing flag, so different nodes can
 * flush at the same time while one node's queue is drained by a single thread.
 */
package io.siren.federate.core.task.pipeline.sink;

import com.google.common.base.Throwables;

import io.siren.federate.core.service.DataUploadService;
import io.siren.federate.core.task.Task;
import io.siren.federate.core.io.output.DataOutput;
import io.siren.federate.core.io.transport.upload.NodeUploader;
import io.siren.federate.core.io.transport.upload.Uploader;
import io.siren.federate.core.pipeline.Sink;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.core.IOUtils;
import org.elasticsearch.threadpool.ThreadPool;

/**
 * Hash partitions data to a set of nodes.
 */
public class HashPartitionSink implements Sink {

    private static final Logger logger = LogManager.getLogger(HashPartitionSink.class);

    private final Uploader uploader;
    private final AtomicInteger pendingCount = new AtomicInteger(0);
    /**
     * Holds one buffer per target node name, created on first use.
     */
    private final ConcurrentHashMap<String, NodeBuffer> nodeBuffers;
    private final int maxPacketSize;

    public HashPartitionSink(Task.TaskListener task, DataUploadService uploader, ThreadPool threadPool, int maxAsyncClients, int maxPacketSize, int numberOfNodes) {
        this.uploader = new NodeUploader(task, uploader, threadPool);
        this.uploader.setMaxConcurrentUploads(maxAsyncClients);
        this.nodeBuffers = new ConcurrentHashMap<>(numberOfNodes);
        this.maxPacketSize = maxPacketSize;
    }

    @Override
    public int getCount() {
        return pendingCount.get();
    }

    public void add(DataOutput output) {
        // Only the first target node is used for routing.
        String targetNode = output.getTargetNodes()[0];
        pendingCount.addAndGet(output.getCount());
        // computeIfAbsent ensures that concurrent adds for a new node share one buffer.
        NodeBuffer nodeOutputs = nodeBuffers.computeIfAbsent(targetNode, key -> {
            return new NodeBuffer(key);
        });
        nodeOutputs.add(output);
    }

    @Override
    public void open() {
        nodeBuffers.values().forEach(nodeOutputs -> nodeOutputs.flush());
    }

    @Override
    public void release() {
        try {
            // Closing a buffer closes its unsent outputs. An IOException is wrapped in
            // ElasticsearchException, and the uploader is shut down in any case.
            IOUtils.close(nodeBuffers.values());
        }
        catch (IOException e) {
            throw new ElasticsearchException("Failed to close collectors", e);
        } finally {
            uploader.shutdown();
        }
    }

    @Override
    public void accept(Object output) {
        add((DataOutput) output);
    }

    /**
     * Keeps the queue, byte total and flush flag for one node, so each node flushes independently
     * of the others.
     */
    private class NodeBuffer implements Closeable {
        private final ConcurrentLinkedQueue<DataOutput> outputQueue = new ConcurrentLinkedQueue<>();
        private final String targetNode;
        private final AtomicLong bufferedBytes;
        private final AtomicBoolean flushing;

        NodeBuffer(String targetNode) {
            this.targetNode = Objects.requireNonNull(targetNode);
            this.bufferedBytes = new AtomicLong(0);
            this.flushing = new AtomicBoolean(false);
        }

        private void add(DataOutput output) {
            outputQueue.add(output);
            // The byte total includes this output; with maxPacketSize 1000, 600 followed by 500
            // bytes reaches 1100 and triggers a flush.
            long currentSizeInBytes = bufferedBytes.addAndGet(output.getSizeInBytes());
            if (currentSizeInBytes >= maxPacketSize) {
                flush();
            }
        }

        // Only one thread flushes this node's queue at a time; uploads are grouped up to maxPacketSize bytes.
        private void flush() {
            if (flushing.compareAndSet(false, true)) {
                do {
                    long selectionSize = 0L;
                    List<DataOutput> selectionList = new ArrayList<>();
                    // A group fills until it reaches maxPacketSize, so it may exceed it by one
                    // output.
                    while (selectionSize < maxPacketSize) {
                        DataOutput output = outputQueue.poll();
                        if (output == null) {
                            break;
                        }
                        selectionList.add(output);
                        long outputSize = output.getSizeInBytes();
                        selectionSize += outputSize;
                        bufferedBytes.addAndGet(-outputSize);
                    }
                    if (!selectionList.isEmpty()) {
                        logger.debug("Uploading {} packets to node {} for a total of {} bytes", selectionList.size(), targetNode, selectionSize);
                        uploader.upload(selectionList);
                    }
                } while (bufferedBytes.get() > maxPacketSize);
                flushing.set(false);
            }
        }

        @Override
        public void close() {
            Throwable throwable = null;
            // Outputs left here were never uploaded. Each one is closed, with the first failure
            // kept and later ones suppressed, and that failure is rethrown once the queue is
            // cleared.
            for (DataOutput output : outputQueue) {
                logger.debug("[{}][{}][{}] An output in the hash partitioner was not uploaded, likely due to an execution error.", output.getJobId(), output.getTaskId(), output.getPacketId());
                try {
                    output.close();
                }
                catch(Throwable t) {
                    if (throwable == null) {
                        throwable = t;
                    } else {
                        throwable.addSuppressed(t);
                    }
                }
            }
            outputQueue.clear();
            if (throwable != null) {
                throw Throwables.propagate(throwable);
            }
        }
    }
}
