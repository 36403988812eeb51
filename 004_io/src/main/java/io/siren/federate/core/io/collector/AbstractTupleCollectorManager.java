/*
 * Base collector manager that holds the job, data and source identifiers, the packet size, the
 * schema and shared services, all read by subclasses through getters. It also keeps cancel
 * listeners and forwards a cancellation to each of them in the order they were added.
 */
package io.siren.federate.core.io.collector;

import io.siren.federate.core.io.buffer.BufferManager;
import io.siren.federate.core.io.data.DataId;
import io.siren.federate.core.task.TaskService;
import io.siren.federate.core.upload.DataUploadService;

import java.util.ArrayList;
import java.util.List;

import org.apache.arrow.vector.types.pojo.Schema;
import org.elasticsearch.threadpool.ThreadPool;

/**
 * Base implementation of {@link TupleCollectorManager}.
 */
public abstract class AbstractTupleCollectorManager implements TupleCollectorManager {

	/**
	 * Unlike the other fields, the three identifiers are not final, so subclasses may reassign
	 * them after construction.
	 */
	protected String jobId;
	protected DataId dataId;
	protected String sourceId;
	protected final int packetSize;
	protected final Schema schema;
	protected final TaskService.TaskListener taskListener;
	protected final DataUploadService dataUploadService;
	protected final BufferManager bufferManager;
	protected final ThreadPool threadPool;

	/**
	 * A plain list with no synchronization: listeners are notified in insertion order, and one
	 * added twice is notified twice.
	 */
	private final List<CancelListener> cancelListeners = new ArrayList<>();

	public AbstractTupleCollectorManager(String jobId, DataId dataId, String sourceId, Integer packetSize, Schema schema, TaskService.TaskListener taskListener, DataUploadService dataUploadService, ThreadPool threadPool, BufferManager bufferManager) {
		this.jobId = jobId;
		this.dataId = dataId;
		this.sourceId = sourceId;
		// The packet size arrives as an Integer and is unboxed here, so a null argument throws a
		// NullPointerException.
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

	public TaskService.TaskListener getTaskListener() {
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

	public void notifyCancelListeners() {
		// If a listener throws, the listeners after it are not notified.
		cancelListeners.forEach(cancelEventListener -> cancelEventListener.onCancel());
	}
}
