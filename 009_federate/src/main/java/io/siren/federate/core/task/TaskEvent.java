/*
 * Event types posted on a JobListener's Guava EventBus, which dispatches each event to the
 * @Subscribe methods whose parameter type matches its class. Each type passes its NAME constant to
 * the base event.
 */
package io.siren.federate.core.task;

import io.siren.federate.core.event.BaseEvent;

public class TaskEvent extends BaseEvent {

  protected TaskEvent(String name) {
    super(name);
  }

	public static class TaskFailureEvent extends TaskEvent {

		private final Throwable cause;
		public final static String NAME = "TASK_FAILURE";

		public TaskFailureEvent(Throwable cause) {
			super(NAME);
			this.cause = cause;
		}

		public Throwable getCause() {
			return cause;
		}

	}

  /**
   * Posted by run2 once execute returns; it only marks the task as finished, and completion still
   * waits for pending uploads.
   */
  public static class TaskExecutionEvent extends TaskEvent {
      public final static String NAME = "TASK_EXECUTION";
      public TaskExecutionEvent() {
          super(NAME);
      }
  }

	/**
	 * Each one must be matched by exactly one cancel or response event, or the pending count never
	 * returns to 0 and run2 stays blocked.
	 */
	public static class DataUploadEvent extends TaskEvent {
    public final static String NAME = "DATA_UPLOAD";
    public DataUploadEvent() {
        super(NAME);
    }
	}

	public static class DataUploadCancelEvent extends TaskEvent {
    public final static String NAME = "DATA_UPLOAD_CANCEL";
    public DataUploadCancelEvent() {
        super(NAME);
    }
	}

	public static class DataUploadResponseEvent extends TaskEvent {
    public final static String NAME = "DATA_UPLOAD_RESPONSE";
    /**
     * The report's upload metrics divide these timestamps by 1,000,000 to get milliseconds, so
     * they are expected in nanoseconds.
     */
    final long startTimestamp, endTimestamp, length;
    final int numNodes;
    public DataUploadResponseEvent(long startTimestamp, long endTimestamp,
        long length, int numNodes) {
        super(NAME);
        this.startTimestamp = startTimestamp;
        this.endTimestamp = endTimestamp;
        this.length = length;
        this.numNodes = numNodes;
    }
	}

	/**
	 * Fails the job immediately, whatever uploads are still pending.
	 */
	public static class DataUploadFailureEvent extends TaskEvent {

		private final Throwable cause;
		public final static String NAME = "DATA_UPLOAD_FAILURE";

		public DataUploadFailureEvent(Throwable cause) {
			super(NAME);
			this.cause = cause;
		}

		public Throwable getCause() {
			return cause;
		}

	}

}
