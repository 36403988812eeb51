/*
 * Defines the events a task publishes while it runs, each a named object whose name is a fixed
 * type string declared on its subclass. Separate classes cover task execution, task failure and
 * the stages of one data upload: start, cancel, a response with its timing and transfer report,
 * and a failure. Upload events carry a transfer id so the events of one transfer can be matched.
 * Subscribers such as TimedTask's listener receive them by parameter type through Guava's event
 * bus.
 */
package io.siren.federate.core.task;

import io.siren.federate.core.action.data.transfer.TransferReport;
import io.siren.federate.core.util.NamedBase;

public class TaskEvent extends NamedBase {

    /**
     * Protected: events are made through the subclasses, each of which passes its own type
     * constant as the name.
     */
    protected TaskEvent(String name) {
        super(name);
    }

    public static class TaskFailureEvent extends TaskEvent {
        private final Throwable cause;
        public static final String TASK_FAILURE_TYPE = "TASK_FAILURE";

        /**
         * The cause is stored as given, with no null check.
         */
        public TaskFailureEvent(final Throwable cause) {
            super(TASK_FAILURE_TYPE);
            this.cause = cause;
        }

        public Throwable getCause() {
            return cause;
        }
    }

    public static class TaskExecutionEvent extends TaskEvent {
        public static final String TASK_EXECUTION_TYPE = "TASK_EXECUTION";

        public TaskExecutionEvent() {
            super(TASK_EXECUTION_TYPE);
        }
    }

    public static class DataUploadEvent extends TaskEvent {
        public static final String DATA_UPLOAD_TYPE = "DATA_UPLOAD";
        private final String transferId;

        public DataUploadEvent(final String transferId) {
            super(DATA_UPLOAD_TYPE);
            this.transferId = transferId;
        }

        public String getTransferId() {
            return transferId;
        }
    }

    public static class DataUploadCancelEvent extends TaskEvent {
        public static final String DATA_UPLOAD_CANCEL_TYPE = "DATA_UPLOAD_CANCEL";
        private final String transferId;

        public DataUploadCancelEvent(final String transferId) {
            super(DATA_UPLOAD_CANCEL_TYPE);
            this.transferId = transferId;
        }

        public String getTransferId() {
            return transferId;
        }
    }


    public static class DataUploadResponseEvent extends TaskEvent {
        public static final String DATA_UPLOAD_RESPONSE_TYPE = "DATA_UPLOAD_RESPONSE";
        private final long startTimestamp;
        private final long endTimestamp;
        private final long waitingTookInMillis;
        private final TransferReport report;
        /**
         * The number of target nodes; UploadMetric multiplies the transferred size by this count
         * when it computes throughput.
         */
        private final int numNodes;
        private final long threadId;
        private final String transferId;

        /**
         * The parameters match those of TaskReport.addUploadMetric in the same order, with a
         * transfer id added at the end.
         */
        public DataUploadResponseEvent(long startTimestamp, long endTimestamp, long waitingTookInMillis, TransferReport report, int numNodes, long threadId, String transferId) {
            super(DATA_UPLOAD_RESPONSE_TYPE);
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

        public TransferReport getReport() {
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
        private final Throwable cause;
        private final String transferId;
        public static final String DATA_UPLOAD_FAILURE_TYPE = "DATA_UPLOAD_FAILURE";

        /**
         * CancellableTask2.ReportListener handles this event by marking the whole task cancelled
         * before the base handling runs.
         */
        public DataUploadFailureEvent(final Throwable cause, String transferId) {
            super(DATA_UPLOAD_FAILURE_TYPE);
            this.cause = cause;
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
