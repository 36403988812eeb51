/*
 * Defines the named events passed to task listeners: each subclass hands its own EVENT_NAME
 * constant to the base Event, failures carry the Throwable that caused them, and the upload
 * response carries the metrics of one upload. TimeoutJob's listener cancels its timer on
 * TaskExecution and TaskFailure, and ScanTask's listener subscribes to TaskExecution.
 */
package io.siren.federate.core.task2;

import io.siren.federate.core.common.Event;

public class TaskEvent extends Event {

    /**
     * Protected, so outside this package only subclasses can supply an event name.
     */
    protected TaskEvent(String name) {
        super(name);
    }

    public static class TaskFailure extends TaskEvent {

        private final Throwable cause;

        public final static String EVENT_NAME = "TASK_FAILURE";

        /**
         * The cause is stored as given and may be null.
         */
        public TaskFailure(Throwable cause) {
            super(EVENT_NAME);
            this.cause = cause;
        }

        public Throwable getCause() {
            return cause;
        }
    }

    public static class TaskExecution extends TaskEvent {

        public final static String EVENT_NAME = "TASK_EXECUTION";

        public TaskExecution() {
            super(EVENT_NAME);
        }

    }

    public static class DataUpload extends TaskEvent {

        public final static String EVENT_NAME = "DATA_UPLOAD";

        public DataUpload() {
            super(EVENT_NAME);
        }
    }

    public static class DataUploadCancel extends TaskEvent {

        public final static String EVENT_NAME = "DATA_UPLOAD_CANCEL";

        public DataUploadCancel() {
            super(EVENT_NAME);
        }
    }

    /**
     * Fields are package-private and follow the parameter order of TaskReport.addUpload: start and
     * end timestamps, byte length, node count and thread id.
     */
    public static class DataUploadResponse extends TaskEvent {

        final long startTimestamp;
        final long endTimestamp;
        final long length;
        final int numNodes;
        final long threadId;

        public final static String EVENT_NAME = "DATA_UPLOAD_RESPONSE";

        public DataUploadResponse(long start, long end, long length, int numNodes, long threadId) {
            super(EVENT_NAME);
            this.startTimestamp = start;
            this.endTimestamp = end;
            this.length = length;
            this.numNodes = numNodes;
            this.threadId = threadId;
        }
    }

    public static class DataUploadFailure extends TaskEvent {

        private final Throwable cause;

        public final static String EVENT_NAME = "DATA_UPLOAD_FAILURE";

        public DataUploadFailure(Throwable cause) {
            super(EVENT_NAME);
            this.cause = cause;
        }

        public Throwable getCause() {
            return cause;
        }

    }
}
