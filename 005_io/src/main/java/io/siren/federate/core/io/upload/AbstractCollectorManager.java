/*
 * Holds the shared configuration of one collector manager and exposes it through getters for its
 * collectors: job, data and source ids, packet size, schema, task result builder, upload service,
 * thread pool and buffer manager. It also keeps a list of cancel listeners. Components register
 * with addCancelListener, and notifyCancelListeners calls every registered one. Subclasses supply
 * the collection work required by TupleCollectorManager.
 */
package io.siren.federate.core.io.upload;

import io.siren.federate.core.data.DataId;
import io.siren.federate.core.io.memory.BufferManager;
import io.siren.federate.core.network.DataUploadService;
import io.siren.federate.core.task.Task2;

import java.util.ArrayList;
import java.util.List;

import org.apache.arrow.vector.types.pojo.Schema;
import org.elasticsearch.threadpool.ThreadPool;

public abstract class AbstractCollectorManager implements TupleCollectorManager {

    protected String jobId;
    protected DataId dataId;
    protected String sourceId;
    protected final int packetSize;
    protected final Schema schema;
    protected final Task2.ResultBuilder taskListener;
    protected final DataUploadService dataUploadService;
    protected final BufferManager bufferManager;
    protected final ThreadPool threadPool;

    /**
     * Called in registration order by notifyCancelListeners. A listener added twice is called
     * twice, and nothing is ever removed from the list.
     */
    private final List<CancelListener> cancelListeners = new ArrayList<>();

    public AbstractCollectorManager(String jobId,
                                    DataId dataId,
                                    String sourceId,
                                    Integer packetSize,
                                    Schema schema,
                                    Task2.ResultBuilder taskListener,
                                    DataUploadService dataUploadService,
                                    ThreadPool threadPool,
                                    BufferManager bufferManager) {
        this.jobId = jobId;
        this.dataId = dataId;
        this.sourceId = sourceId;
        // packetSize arrives as an Integer and is unboxed here, so a null value fails construction
        // with a NullPointerException.
        this.packetSize = packetSize;
        this.schema = schema;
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

    public int getPacketSize() {
        return packetSize;
    }

    @Override
    public Schema getSchema() {
        return schema;
    }

    public Task2.ResultBuilder getTaskListener() {
        return taskListener;
    }

    public BufferManager getBufferManager() {
        return bufferManager;
    }

    public ThreadPool getThreadPool() {
        return threadPool;
    }

    public void addCancelListener(CancelListener listener) {
        cancelListeners.add(listener);
    }

    /**
     * If a listener throws, the exception propagates out of forEach and the listeners after it are
     * not called.
     */
    public void notifyCancelListeners() {
        cancelListeners.forEach(cancelEventListener -> cancelEventListener.onCancel());
    }
}
