/*
 * Gathers the writers produced by broadcast collectors and uploads them in batches addressed to
 * the full list of target nodes. addPartition runs under the manager's lock: it adds each writer's
 * rows and bytes to atomic totals and appends the writer to a single shared partitioner. Once the
 * partitioner holds at least packetSize bytes, its writers go to the uploader as one batch. cancel
 * pushes pending writers to the uploader, and close closes pending writers before closing the
 * uploader. Target nodes must be set before the partitioner is first requested, because the
 * memoized supplier reads them only once.
 */
package io.siren.federate.core.io.collector.broadcast;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import io.siren.federate.core.network.DataUploadService;
import io.siren.federate.core.data.DataId;
import io.siren.federate.core.io.memory.BufferManager;
import io.siren.federate.core.io.upload.AbstractCollectorManager;
import io.siren.federate.core.io.upload.DataUploader;
import io.siren.federate.core.io.upload.DefaultDataUploader;
import io.siren.federate.core.io.upload.NodeTupleCollectorManager;
import io.siren.federate.core.io.upload.TupleCollector;
import io.siren.federate.core.io.writer.BatchWriter;
import io.siren.federate.core.io.writer.VectorBatchWriter;
import io.siren.federate.core.io.upload.SchemaUtils;
import io.siren.federate.core.planner.elasticsearch.ProjectField;
import io.siren.federate.core.task2.FederateTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.arrow.vector.types.pojo.Schema;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.IOUtils;
import org.elasticsearch.threadpool.ThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BroadcastTupleCollectorManager extends AbstractCollectorManager implements NodeTupleCollectorManager {

    private final static Logger logger = LoggerFactory.getLogger(BroadcastTupleCollectorManager.class);

    private final Supplier<BroadcastPartitioner> appenderSupplier;
    private final DataUploader outputUploader;

    private final AtomicInteger tupleCount;
    private final AtomicLong byteCount;

    private String[] targetNodes;

    /**
     * Chooses between the plain and the distinct collector in createCollector; it is set directly
     * or from DISTINCT_KEY and defaults to false.
     */
    private boolean distinctFiltering = false;

    // Setting key
    public static final String DISTINCT_KEY = "collector.broadcast.distinct";

    public BroadcastTupleCollectorManager(String jobId, DataId dataId, String sourceId,
            Integer packetSize, Schema schema,
            FederateTask.TaskListener taskListener,
            DataUploadService dataUploadService, ThreadPool threadPool, BufferManager bufferManager) {
        super(jobId, dataId, sourceId, packetSize, schema, taskListener, dataUploadService, threadPool, bufferManager);

        this.outputUploader = new DefaultDataUploader(taskListener, dataUploadService, threadPool);
        // Uploads from this manager run one at a time. The uploader is registered as a cancel
        // listener.
        this.outputUploader.setMaxConcurrentUploads(1);
        addCancelListener(this.outputUploader);

        tupleCount = new AtomicInteger(0);
        byteCount = new AtomicLong(0);

        // Memoized so that every call shares one partitioner, created on the first get with the
        // target nodes current at that moment; later setTargetNodes calls do not reach it.
        appenderSupplier = Suppliers.memoize(() -> new BroadcastPartitioner(getTargetNodes()));
    }

    public BroadcastTupleCollectorManager(String jobId, DataId dataId, String sourceId,
                                           Integer packetSize, ProjectField[] fields,
                                           FederateTask.TaskListener taskListener,
                                          DataUploadService dataUploadService, ThreadPool threadPool, BufferManager bufferManager) {
        this(jobId, dataId, sourceId, packetSize, SchemaUtils.buildSchema(BroadcastTupleCollectorManager.class, fields), taskListener, dataUploadService, threadPool, bufferManager);
    }

    @Override
    public void setTargetNodes(String[] targetNodes) {
        this.targetNodes = targetNodes;
    }

    @Override
    public String[] getTargetNodes() {
        return targetNodes;
    }

    public void setDistinctFiltering(boolean distinctFiltering) {
        this.distinctFiltering = distinctFiltering;
    }

    @Override
    public void configure(Settings settings) {
        this.distinctFiltering = settings.getAsBoolean(DISTINCT_KEY, false);
    }

    /**
     * Each call builds a new collector with its own writer and counters.
     */
    public BroadcastTupleCollector createCollector() {
        if (distinctFiltering) {
            return new DistinctBroadcastTupleCollector(this);
        } else {
            return new BroadcastTupleCollector(this);
        }
    }

    @Override
    public synchronized void addPartitions(final BatchWriter[] outputs) {
        for (final BatchWriter output : outputs) {
            addPartition(output);
        }
    }

    @Override
    public synchronized void addPartition(final BatchWriter output) {
        final BroadcastPartitioner outputAppender = appenderSupplier.get();


        // These totals count every writer received, whether or not it has been uploaded yet.
        tupleCount.addAndGet(output.getRowCount());
        byteCount.addAndGet(output.bytesWritten());

        outputAppender.addOutput((VectorBatchWriter) output);

        // Example: with packetSize 1,048,576 and 262,144-byte writers, the fourth writer brings
        // the total to the threshold and all four are uploaded together.
        if (outputAppender.getSize() >= packetSize) {
            outputAppender.flushToUploader();
        }
    }

    @Override
    public int getPartitionCount() {
        // Returns the total rows received, not the number of writers.
        return tupleCount.get();
    }

    @Override
    public long getBytesUploaded() {
        return byteCount.get();
    }

    @Override
    public void start() {
        notifyCancelListeners();
    }

    @Override
    public synchronized void cancel() {
        // Pending writers are sent to the uploader rather than dropped; get creates the
        // partitioner if it does not exist yet.
        appenderSupplier.get().flushToUploader();
    }

    @Override
    public void close() {
        try {
            synchronized (this) {
                appenderSupplier.get().closeOutputs();
            }
        } finally {
            // The uploader is closed even when closing the pending writers throws.
            outputUploader.close();
        }
    }

    @Override
    public TupleCollector getTupleCollector() {
        return createCollector();
    }

    private class BroadcastPartitioner {

        private final List<BatchWriter> outputs = new ArrayList<>();
        private long byteCount;

        private final String[] targetNode;

        BroadcastPartitioner(final String[] targetNodes) {
            targetNode = targetNodes;
        }

        private void addOutput(final VectorBatchWriter o) {
            // Overwrites the writer's targets with the partitioner's node list.
            o.setTargetNodes(targetNode);
            outputs.add(o);
            byteCount += o.bytesWritten();
        }

        private long getSize() {
            return byteCount;
        }

        private void flushToUploader() {
            if (byteCount > 0) {
                // A copy is uploaded so that clearing the list afterwards leaves the batch intact;
                // the zero-byte check skips empty uploads.
                outputUploader.upload(new ArrayList<>(outputs));
                outputs.clear();
                byteCount = 0;
            }
        }

        private void closeOutputs() {
            // Only writers still held after the last flush reach this point; each one is logged,
            // then all are closed, and an IOException is rewrapped as an ElasticsearchException.
            if (byteCount > 0) {
                for (final BatchWriter output : outputs) {
                    logger.debug("[{}][{}][{}] An output in the broadcast partitioner was not uploaded, " +
                            "likely due to an execution error.", output.getJobId(),
                            output.getSourceId(), output.getDataId());
                }

                try {
                    IOUtils.close(outputs);
                } catch(IOException e) {
                    throw new ElasticsearchException("Failed to close tuple collection outputs", e);
                }
            }
        }
    }
}
