/*
 * Hash-partition manager whose collectors produce sorted outputs. It owns one ForkJoinPool that
 * all its collectors share for sorting. Grouping by node and uploading are inherited. close runs
 * the parent's close first and then shuts the pool down, even if the parent throws.
 */
package io.siren.federate.core.data.tuple.collector.hash;

import io.siren.federate.core.common.concurrent.WorkerThreadFactory;
import io.siren.federate.core.data.buffer.BufferManager;
import io.siren.federate.core.data.id.DataId;
import io.siren.federate.core.data.tuple.TupleSchema;
import io.siren.federate.core.data.tuple.collector.Collector;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.upload.DataUploadService;

import java.util.concurrent.ForkJoinPool;

import org.elasticsearch.threadpool.ThreadPool;

/**
 * Tuple collector manager that partitions the tuples by hashing the first value on the tuple.
 */
public class SortingHashPartitionTupleCollectorManager extends HashPartitionTupleCollectorManager {

    private final ForkJoinPool sortPool;

    public SortingHashPartitionTupleCollectorManager(String jobId, DataId dataId, String sourceId, Integer packetSize,
                                                     TupleSchema schema, TaskContext.TaskListener listener,
                                                     DataUploadService dataUploadService, ThreadPool threadPool,
                                                     BufferManager bufferManager) {
        super(jobId, dataId, sourceId, packetSize, schema, listener, dataUploadService, threadPool, bufferManager);
        // The pool's parallelism matches the common pool's. The null handler leaves uncaught
        // exceptions to the default handling, and asyncMode false gives LIFO scheduling of forked
        // tasks.
        this.sortPool = new ForkJoinPool(ForkJoinPool.commonPool().getParallelism(), new WorkerThreadFactory(), null, false);
    }

    /**
     * Package-private accessor that SortingHashPartitionTupleCollector reads in its constructor.
     */
    ForkJoinPool getSortPool() {
        return sortPool;
    }

    @Override
    public SortingHashPartitionTupleCollector createHashCollector() {
        return new SortingHashPartitionTupleCollector(this);
    }

    @Override
    public void close() {
        try {
            super.close();
        } finally {
            // In finally, so the pool is shut down even if discarding outputs fails. shutdown
            // refuses new tasks but lets submitted ones finish.
            this.sortPool.shutdown();
        }
    }

    @Override
    public Collector createCollector() {
        // Routes through createHashCollector so callers receive the sorting collector.
        return this.createHashCollector();
    }
}
