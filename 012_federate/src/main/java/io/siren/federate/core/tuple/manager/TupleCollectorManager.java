/*
 * Stores the job context and shared services that a concrete manager and its collectors need, and
 * fans cancel out to registered listeners in the order they were added. Subclasses supply
 * collector creation, lifecycle and packet size from the base interface.
 */
package io.siren.federate.core.tuple.manager;

import io.siren.federate.core.data.model.DataId;
import io.siren.federate.core.data.buffer.BufferManager;
import io.siren.federate.core.upload.DataUploadService;
import io.siren.federate.core.task.Task.TaskListener;
import io.siren.federate.core.tuple.TupleSchema;

import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.threadpool.ThreadPool;

/**
 * A {@link TupleCollectorManager} creates {@link TupleCollector} instances and
 * handles uploads
 */
public abstract class TupleCollectorManager implements TupleCollectorManagerBase {

    protected String jobId;
    protected DataId dataId;
    protected String sourceId;
    protected final int packetSize;
    protected final TupleSchema tupleSchema;
    protected final TaskListener taskListener;
    protected final DataUploadService dataUploadService;
    protected final ThreadPool threadPool;
    protected final BufferManager bufferManager;

    private final List<CancelListener> cancelListeners = new ArrayList<>();

    /**
     * TupleCollectorManagerFactory finds subclasses by reflection using exactly this parameter
     * list, so each subclass needs a public constructor with these types; packetSize is unboxed
     * here and must not be null.
     */
    public TupleCollectorManager(String jobId,
                                 DataId dataId,
                                 String sourceId,
                                 Integer packetSize,
                                 TupleSchema tupleSchema,
                                 TaskListener taskListener,
                                 DataUploadService dataUploadService,
                                 ThreadPool threadPool, BufferManager bufferManager) {
        this.jobId = jobId;
        this.dataId = dataId;
        this.sourceId = sourceId;
        this.packetSize = packetSize;
        this.tupleSchema = tupleSchema;
        this.taskListener = taskListener;
        this.dataUploadService = dataUploadService;
        this.threadPool = threadPool;
        this.bufferManager = bufferManager;
    }

    public String getJobId() {
        return jobId;
    }

    public DataId getDataId() {
        return dataId;
    }

    public String getSourceId() {
        return sourceId;
    }

    /**
     * Returns the value read from the cluster setting, unlike getPacketSize, which each subclass
     * defines.
     */
    public Integer getConfiguredPacketSize() {
        return packetSize;
    }

    @Override
    public TupleSchema getTupleSchema() {
        return tupleSchema;
    }

    public TaskListener getTaskListener() {
        return taskListener;
    }

    public BufferManager getBufferManager() {
        return bufferManager;
    }

    public ThreadPool getThreadPool() {
        return threadPool;
    }

    /**
     * Duplicates are kept and so are notified once per registration; listeners must not be added
     * from within cancel, as ArrayList.forEach would then throw ConcurrentModificationException.
     */
    public void addCancelListener(CancelListener listener) {
        this.cancelListeners.add(listener);
    }

    public void cancel() {
        cancelListeners.forEach(cancelEventListener -> cancelEventListener.cancel());
    }
}
