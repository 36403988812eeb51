/*
 * Defines the events a task publishes. Each event is a NamedElement whose name is its class's TYPE
 * constant, so handlers can tell kinds apart by name as well as by class. The nested classes carry
 * only final payloads: a failure cause, a transfer id, or the timing and size figures of a
 * finished upload. TimeLimitedListener reacts to the execution and failure events, and
 * CancellableListener reacts to the upload failure event.
 */
package io.siren.federate.core.task2;

import io.siren.federate.core.util.NamedElement;

public class TaskEvent extends NamedElement {

    /**
     * Protected, so events are created only through the nested subclasses, each of which passes
     * its own TYPE as the name.
     */
    protected TaskEvent(String name) {
        super(name);
    }
    
    /**
     * Raised for a task-level failure. TimeLimitedListener cancels its timer on receiving it.
     */
    public static class TaskFailedEvent extends TaskEvent {
        
        private final Throwable cause;
        public static final String TYPE = "TASK_FAILURE";
        
        public TaskFailedEvent(Throwable cause) {
            super(TYPE);
            this.cause = cause;
        }

        public Throwable getCause() {
            return cause;
        }
    }
    
    /**
     * Carries no payload; its type alone marks execution. TimeLimitedListener cancels its timer
     * when it arrives.
     */
    public static class TaskExecutionEvent extends TaskEvent {
        public static final String TYPE = "TASK_EXECUTION";
        
        public TaskExecutionEvent() {
            super(TYPE);
        }
    }
    
    /**
     * Carries only the transfer id, which is the value the response, cancel and failure events
     * also carry.
     */
    public static class DataUploadEvent extends TaskEvent {
        public static final String TYPE = "DATA_UPLOAD";
        
        private final String transferId;

        public DataUploadEvent(String transferId) {
            super(TYPE);
            this.transferId = transferId;
        }
        
        public String getTransferId() {
            return transferId;
        }
    }
    
    public static class DataUploadCancelEvent extends TaskEvent {
        public static final String TYPE = "DATA_UPLOAD_CANCEL";
        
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
     * Its payload matches the parameters of TaskReport.addUploadMetric (start, end, length, node
     * count, thread id, in that order), plus the transfer id.
     */
    public static class DataUploadResponseEvent extends TaskEvent {
        public static final String TYPE = "DATA_UPLOAD_RESPONSE";
        
        private final long startTimestamp;
        private final long endTimestamp;
        private final long length;
        /**
         * UploadMetric.getThroughput multiplies the length by this value. For example, 2 doubles
         * the reported rate.
         */
        private final int numNodes;
        private final long threadId;
        private final String transferId;

        public DataUploadResponseEvent(long startTimestamp, long endTimestamp, long length, int numNodes, long threadId, String transferId) {
            super(TYPE);
            this.startTimestamp = startTimestamp;
            this.endTimestamp = endTimestamp;
            this.length = length;
            this.numNodes = numNodes;
            this.threadId = threadId;
            this.transferId = transferId;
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

        public long getLength() {
            return length;
        }
        
        public int getNumNodes() {
            return numNodes;
        }
        
        public long getThreadId() {
            return threadId;
        }
        
    }
    
    /**
     * CancellableListener marks the task finished on this event, so workers calling shouldStop get
     * CancelledException.
     */
    public static class DataUploadFailureEvent extends TaskEvent {

        private final Throwable cause;
        private final String transferId;
        public static final String TYPE = "DATA_UPLOAD_FAILURE";
        
        public DataUploadFailureEvent(Throwable cause, String transferId) {
            super(TYPE);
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
