/*
 * Carries a job id, a task class and collector settings for a request sent to several nodes, and
 * copies them into a per-node request built from it. validate() reports each of the three that is
 * missing and lets the collector settings add their own errors. The outer and nested classes use
 * the same wire order: base fields, job id, task class name, then collector settings. The task
 * class travels as its fully qualified name and is loaded again on the receiving side, so that
 * class must be on the receiver's classpath.
 */
package io.siren.federate.core.task;

import io.siren.federate.core.request.JobIdBuilder;
import io.siren.federate.core.task2.FederateTask;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.support.nodes.BaseNodeRequest;
import org.elasticsearch.action.support.nodes.BaseNodesRequest;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.tasks.TaskId;

/**
 * Self-typed generic: subclasses bind Request to themselves, so the unchecked casts in the setters
 * return the concrete type and calls can be chained.
 */
public abstract class TaskNodesRequest<Request extends TaskNodesRequest<Request>> extends BaseNodesRequest<Request> implements JobIdBuilder<Request> {

    private String jobId;
    private Class<? extends FederateTask> taskClass;
    private CollectorSettings collectorSettings;

    public TaskNodesRequest() {
    }

    public TaskNodesRequest(String... nodesIds) {
        super(nodesIds);
    }

    @Override
    public Task createTask(long id, String type, String action, TaskId parentTaskId, Map<String, String> headers) {
        // The task description is this request's toString(), so a subclass's toString, such as the
        // one in NodesTaskRequest, decides what the task shows.
        return new FederateRequestTask(id, type, action, toString(), parentTaskId, headers);
    }

    public Request setTaskClass(Class<? extends FederateTask> taskClass) {
        this.taskClass = taskClass;
        return (Request) this;
    }

    public Class<? extends FederateTask> getTaskClass() {
        return taskClass;
    }

    public Request setCollectorSettings(CollectorSettings collectorSettings) {
        this.collectorSettings = collectorSettings;
        return (Request) this;
    }

    public CollectorSettings getCollectorSettings() {
        return collectorSettings;
    }

    @Override
    public Request setJobId(String jobId) {
        this.jobId = jobId;
        return (Request) this;
    }

    @Override
    public String getJobId() {
        return jobId;
    }

    @Override
    public ActionRequestValidationException validate() {
        // Errors accumulate on one exception; it stays null, meaning valid, only when all three
        // fields are present and the collector settings add nothing.
        ActionRequestValidationException validationException = null;
        if (taskClass == null) {
            validationException = ValidateActions.addValidationError("Task class is missing", validationException);
        }
        if (collectorSettings == null) {
            validationException = ValidateActions.addValidationError("Collector settings are missing", validationException);
        } else {
            // The collector settings are checked only when present, and they append to the same
            // exception.
            validationException = collectorSettings.validate(validationException);
        }
        if (jobId == null) {
            validationException = ValidateActions.addValidationError("Job id is missing", validationException);
        }
        return validationException;
    }

    @Override
    public void readFrom(StreamInput in) throws IOException {
        super.readFrom(in);
        jobId = in.readString();
        try {
            // asSubclass throws ClassCastException if the loaded class is not a FederateTask; an
            // unknown name is wrapped as an IOException so callers see a stream error.
            taskClass = Class.forName(in.readString()).asSubclass(FederateTask.class);
        } catch (ClassNotFoundException e) {
            throw new IOException("Trying to deserialise an unknown task class name", e);
        }
        collectorSettings = new CollectorSettings(in);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // Must write in exactly the order readFrom reads; taskClass and collectorSettings are
        // dereferenced here, so both must be set before sending.
        super.writeTo(out);
        out.writeString(jobId);
        out.writeString(taskClass.getName());
        collectorSettings.writeTo(out);
    }

    /**
     * Per-node copy of the outer request's fields; it has no validate override of its own, so it
     * relies on the outer request having passed validation.
     */
    public static abstract class TaskNodeRequest extends BaseNodeRequest {

        private String jobId;
        private Class<? extends FederateTask> taskClass;
        private CollectorSettings collectorSettings;

        public TaskNodeRequest() {
        }

        public TaskNodeRequest(TaskNodesRequest request) {
            // The nested class reads the outer request's private fields directly; the values are
            // shared by reference, not copied.
            jobId = request.jobId;
            taskClass = request.taskClass;
            collectorSettings = request.getCollectorSettings();
        }

        @Override
        public Task createTask(long id, String type, String action, TaskId parentTaskId, Map<String, String> headers) {
            // Uses a fixed description rather than toString(), so per-node tasks all show the same
            // text.
            return new FederateRequestTask(id, type, action, "federate task node request", parentTaskId, headers);
        }

        public String getJobId() {
            return jobId;
        }

        public Class<? extends FederateTask> getTaskClass() {
            return taskClass;
        }

        public CollectorSettings getCollectorSettings() {
            return collectorSettings;
        }

        @Override
        public void readFrom(StreamInput in) throws IOException {
            super.readFrom(in);
            jobId = in.readString();
            try {
                // Same class loading and error wrapping as the outer readFrom.
                taskClass = Class.forName(in.readString()).asSubclass(FederateTask.class);
            } catch (ClassNotFoundException e) {
                throw new IOException("Trying to deserialise an unknown task class name", e);
            }
            collectorSettings = new CollectorSettings(in);
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            // Mirrors readFrom's order; a change on one side must be made on the other.
            super.writeTo(out);
            out.writeString(jobId);
            out.writeString(taskClass.getName());
            collectorSettings.writeTo(out);
        }
    }

}
