/*
 * Defines the events a task posts about its lifecycle and its data uploads. Each subclass passes a
 * fixed TYPE string to Event as its id and carries only the data its subscribers need. Handlers
 * pick events up by parameter type, as TimeLimitedTask's Guava @Subscribe methods do for execution
 * and failure events. Upload events carry a transfer id, so the upload, cancel, response and
 * failure of one transfer can be matched.
 */
package io.siren.federate.core.task;

import io.siren.federate.core.action.packet.TransferStats;
import io.siren.federate.core.event.Event;

public class TaskEvent extends Event {

	/**
	 * Protected, so events are built only through the subclasses below, each supplying its own
	 * TYPE.
	 */
	protected TaskEvent(String id) {
		super(id);
	}

	/* ----------------------------------------- Main Task Lifecycle Events -------------------------------------------------- */

	public static class TaskExecutionEvent extends TaskEvent {
		public final static String TYPE = "TASK_EXECUTION";

		public TaskExecutionEvent() {
			super(TYPE);
		}
	}

	/**
	 * Carries the throwable that ended the task; TimeLimitedTask's handler cancels its timer when
	 * it receives this event.
	 */
	public static class TaskFailureEvent extends TaskEvent {
		public final static String TYPE = "TASK_FAILURE";
		private final Throwable cause;

		public TaskFailureEvent(Throwable cause) {
			super(TYPE);
			this.cause=cause;
		}

		public Throwable getCause() {
			return cause;
		}

	}

	/* ----------------------------------------- Data Upload Events -------------------------------------------------- */

	public static class DataUploadEvent extends TaskEvent {
		public final static String TYPE = "DATA_UPLOAD";
		private final String transferId;

		public DataUploadEvent(String transferId) {
			super(TYPE);
			this.transferId = transferId;
		}

		public String getTransferId() {
			return transferId;
		}
	}

	/**
	 * Signals that the upload with this transfer id is to be cancelled; it carries nothing else.
	 */
	public static class DataUploadCancelEvent extends TaskEvent {
		public final static String TYPE = "DATA_UPLOAD_CANCEL";
		private final String transferId;

		public DataUploadCancelEvent(String transferId) {
			super(TYPE);
			this.transferId = transferId;
		}

		public String getTransferId() {
			return transferId;
		}
	}

	/**
	 * Holds the same timing, stats, node count and thread values that TaskReport.addUpload stores
	 * as an UploadMetric, plus the transfer id.
	 */
	public static class DataUploadResponseEvent extends TaskEvent {
		public final static String TYPE = "DATA_UPLOAD_RESPONSE";
		private final long startTimestamp;
		private final long endTimestamp;
		private final long waitingTookInMillis;
		private final TransferStats report;
		private final int numNodes;
		private final long threadId;
		private final String transferId;

		public DataUploadResponseEvent(long startTimestamp, long endTimestamp, long waitingTookInMillis, TransferStats report, int numNodes, long threadId, String transferId) {
			super(TYPE);
			this.startTimestamp = startTimestamp;
			this.endTimestamp = endTimestamp;
			this.waitingTookInMillis = waitingTookInMillis;
			this.report = report;
			this.numNodes = numNodes;
			this.threadId = threadId;
			this.transferId = transferId;
		}

		public long getWaitingTookInMillis() {
			return waitingTookInMillis;
		}

		public TransferStats getReport() {
			return report;
		}

		public String getTransferId() {
			return transferId;
		}

		public long getStartTimestamp() {
			return startTimestamp;
		}

		public long getEndTimestamp() {
			return endTimestamp;
		}

		public int getNumNodes() {
			return numNodes;
		}

		public long getThreadId() {
			return threadId;
		}
	}

	public static class DataUploadFailureEvent extends TaskEvent {
		public final static String TYPE = "DATA_UPLOAD_FAILURE";
		private final Throwable cause;
		private final String transferId;

		public DataUploadFailureEvent(Throwable cause, String transferId) {
			super(TYPE);
			this.cause=cause;
			this.transferId = transferId;
		}

		public Throwable getCause() {
			return cause;
		}

		public String getTransferId() {
			return transferId;
		}

	}

}
