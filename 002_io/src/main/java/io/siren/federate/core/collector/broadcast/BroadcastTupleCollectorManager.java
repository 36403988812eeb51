/*
 * Acts as the shared sink for all broadcast collectors of one job source. It creates the
 * per-producer collectors, merges the writers they hand back into one combined payload, and
 * uploads that payload to the target nodes. collect is synchronized and feeds each incoming writer
 * into one lazily built appender, which is sent to the uploader whenever its merged tuple count
 * reaches the batch size. Running totals live in atomics, so they can be read without the lock.
 * flushPending sends what the appender still holds, flush delegates to the inherited
 * uploadPending, and close discards any unsent merge before closing the uploader.
 */
package io.siren.federate.core.collector.broadcast;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import io.siren.federate.core.data.tuple.TupleSchema;
import io.siren.federate.core.data.tuple.collector.CollectorFactory;
import io.siren.federate.core.data.tuple.collector.DataUploader;
import io.siren.federate.core.data.tuple.collector.TupleCollector;
import io.siren.federate.core.data.tuple.collector.TupleCollectorManager;
import io.siren.federate.core.data.tuple.collector.Uploader;
import io.siren.federate.core.data.DataId;
import io.siren.federate.core.upload.DataUploadService;
import io.siren.federate.core.task2.FederateTask;
import io.siren.federate.core.memory.ManagedBufferManager;
import io.siren.federate.core.merge.TupleOutput;
import io.siren.federate.core.merge.TupleWriter;
import io.siren.federate.core.vector.write.PayloadKind;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BroadcastTupleCollectorManager extends TupleCollectorManager implements CollectorFactory {

    private static final Logger logger = LoggerFactory.getLogger(BroadcastTupleCollectorManager.class);

    /**
     * Guava's memoize runs the lambda once, on the first get, so setTargetNodes must be called
     * before the first collect, flushPending or close; later changes to the target nodes do not
     * reach the appender.
     */
    private final Supplier<BroadcastOutputAppender> appenderSupplier;

    private final Uploader uploader;

    private final AtomicInteger tupleCount;

    private final AtomicLong byteCount;

    private String[] targetNodes;

    private boolean distinctFiltering = false;

    public static final String DISTINCT_KEY = "collector.broadcast.distinct";

    public BroadcastTupleCollectorManager(String jobId, DataId dataId, String sourceId, Integer packetSize,
            TupleSchema tupleSchema, FederateTask.TaskListener taskListener, DataUploadService dataUploadService,
            ThreadPool threadPool, ManagedBufferManager bufferManager) {
        super(jobId, dataId, sourceId, packetSize, tupleSchema, taskListener, dataUploadService, threadPool, bufferManager);
        this.uploader = new DataUploader(taskListener, dataUploadService);
        setUploader(uploader);
        tupleCount = new AtomicInteger(0);
        byteCount = new AtomicLong(0);
        // created lazily, once the target nodes are known
        appenderSupplier = Suppliers.memoize(() -> new BroadcastOutputAppender(getTargetNodes()));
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
    public void applySettings(Settings settings) {
        // This overwrites any value given to setDistinctFiltering; the flag is off unless the
        // setting is present and true.
        distinctFiltering = settings.getAsBoolean(DISTINCT_KEY, false);
    }

    public BroadcastTupleCollector createAppender() {
        // The flag is read on each call, so collectors created before and after a change can be of
        // different types.
        if (distinctFiltering) {
            return new DistinctBroadcastTupleCollector(this);
        } else {
            return new BroadcastTupleCollector(this);
        }
    }

    @Override
    public synchronized void collect(TupleOutput... outputs) {
        BroadcastOutputAppender outputAppender = appenderSupplier.get();
        for (TupleOutput output: outputs) {
            outputAppender.append(output);
            tupleCount.addAndGet(output.getNumTuples());
            byteCount.addAndGet(output.getSize());
            // The threshold is checked after each incoming writer, so an upload can exceed
            // batchSize by one writer's tuples; with batchSize 1000 and writers of 600, the second
            // append reaches 1200 and triggers the upload.
            if (outputAppender.getTupleCount() >= batchSize) {
                outputAppender.flush();
            }
        }
    }

    @Override
    public int getTupleCount() {
        return tupleCount.get();
    }

    @Override
    public long getByteCount() {
        return byteCount.get();
    }

    @Override
    public void flush() {
        uploadPending();
    }

    @Override
    public void flushPending() {
        appenderSupplier.get().flush();
    }

    @Override
    public void close() {
        try {
            // abort runs before the uploader closes, and the finally closes the uploader even if
            // discarding throws.
            appenderSupplier.get().abort();
        } finally {
            uploader.close();
        }

    }

    @Override
    public TupleCollector newCollector() {
        return createAppender();
    }

    private class BroadcastOutputAppender {

        private TupleWriter output;

        private int tupleCount;

        private final String[] targetNodes;

        BroadcastOutputAppender(String[] targetNodes) {
            this.targetNodes = targetNodes;
        }

        /**
         * The merged writer is opened from the first appended output's schema and codec, with kind
         * MERGED and capacity 0, and then takes every later output through append; the casts mean
         * only TupleWriter instances are accepted.
         */
        private void append(TupleOutput tupleOutput) {
            if (output == null) {
                output = new TupleWriter(jobId, sourceId, Collections.emptyList(), packetSize, targetNodes);
                output.open(((TupleWriter) tupleOutput).getTupleSchema(), tupleOutput.getTupleCodec(), PayloadKind.MERGED, 0, getBufferManager());
            }
            output.append((TupleWriter) tupleOutput);
            tupleCount += tupleOutput.getNumTuples();
        }

        private int getTupleCount() {
            return tupleCount;
        }

        private void flush() {
            if (tupleCount > 0) {
                // After the upload the writer is dropped and the count reset, so the next append
                // opens a new writer.
                uploader.upload(output);
                output = null;
                tupleCount = 0;
            }
        }

        private void abort() {
            // A writer is logged and discarded only when it holds tuples.
            if (tupleCount > 0) {
                logger.debug("[{}][{}][{}] An output in the broadcast partitioner was not uploaded, likely due to an execution error.",
                    output.getJobId(), output.getSourceId(), output.getDataId());
                output.discard();
            }
        }
    }

}
