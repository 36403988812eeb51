/*
 * Abstract base for node-level requests that carry a job id, the FederateTask class to run and its
 * TaskSettings to the chosen nodes. Callers fill the request with chained setters, and validate
 * requires all three, with at least one target kind in the settings. The request is written after
 * the base node fields in the order job id, task class name, settings, and read back in the same
 * order. Each NodeRequest copies those values from the parent and uses the same layout. Both
 * levels create a FederateNodeTask, which accepts cancellation listeners.
 */
package io.siren.federate.core.action.task;

import io.siren.federate.core.action.builder.JobIdBuilder;
import io.siren.federate.core.task.FederateTask;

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
 * A request that is broadcasted to all nodes
 */
public abstract class FederateNodesRequest<Request extends FederateNodesRequest<Request>> extends BaseNodesRequest<Request> implements JobIdBuilder<Request>{

    /**
     * Sent as its binary name and resolved with Class.forName on the receiving node, so the class
     * must be loadable there.
     */
    private Class<? extends FederateTask> taskClass;
    private TaskSettings taskSettings;
    private String jobId;

    /**
     * Node ids go to the nodes base; task class, settings and job id start null and must be set
     * before validate passes.
     */
    public FederateNodesRequest(String... nodesIds) {
        super(nodesIds);
    }

    public FederateNodesRequest(StreamInput in) throws IOException {
        super(in);
        // Read order must mirror writeTo: job id, then class name, then settings.
        this.jobId = in.readString();
        try {
            // An unknown name becomes an IOException, but a known class that is not a FederateTask
            // makes asSubclass throw ClassCastException instead.
            taskClass = Class.forName(in.readString())
                    .asSubclass(FederateTask.class);
        } catch (ClassNotFoundException e) {
            throw new IOException("Trying to deserialise an unknown task class name", e);
        }
        taskSettings = new TaskSettings(in);
    }

    public Task createTask(long id, String type, String action, TaskId parentTaskId, Map<String, String> headers) {
        // The task description is this request's toString.
        return new FederateNodeTask(id, type, action, this.toString(), parentTaskId, headers);
    }

    public Request setTaskClass(Class<? extends FederateTask> taskClass) {
        this.taskClass = taskClass;
        return (Request) this;
    }

    public Class<? extends FederateTask> getTaskClass() {
        return taskClass;
    }

    public Request setTaskSettings(TaskSettings taskSettings) {
        this.taskSettings = taskSettings;
        return (Request) this;
    }

    public TaskSettings getTaskSettings() {
        return taskSettings;
    }

    public Request setJobId(String jobId) {
        this.jobId = jobId;
        return (Request) this;
    }

    @Override
    public String getJobId() {
        return this.jobId;
    }

    /**
     * Collects every missing part into one exception instead of stopping at the first, and returns
     * null when nothing is missing.
     */
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = null;

        if(taskClass == null) {
            validationException = ValidateActions.addValidationError("Task class is missing",
                    validationException);
        }
        if(taskSettings == null) {
            validationException = ValidateActions.addValidationError("Task settings are missing",
                    validationException);
        } else {
            // Settings exist here, so only their targets are checked: search shard targets, shard
            // targets or node ids must be set.
            validationException = taskSettings.validateTargets(validationException);
        }
        if(jobId == null) {
            validationException = ValidateActions.addValidationError("Job id is missing",
                    validationException);
        }

        return validationException;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // Calls getName on taskClass and writeTo on taskSettings, so both must be set before
        // serialising.
        super.writeTo(out);
        out.writeString(this.jobId);
        out.writeString(taskClass.getName());
        taskSettings.writeTo(out);
    }

    /**
     * Per-node copy of the parent's job id, task class and settings, held in final fields.
     */
    public abstract static class NodeRequest extends BaseNodeRequest {
        private final Class<? extends FederateTask> taskClass;
        private final TaskSettings taskSettings;
        private final String jobId;

        public NodeRequest(FederateNodesRequest request) {
            // Reads the parent's private fields directly, and takes its settings by reference, so
            // every node request built from one parent shares that object until serialised.
            this.jobId = request.jobId;
            this.taskClass = request.taskClass;
            this.taskSettings = request.getTaskSettings();
        }

        public NodeRequest(StreamInput in) throws IOException {
            super(in);
            // Same layout as the parent request: job id, class name, settings.
            this.jobId = in.readString();
            try {
                taskClass = Class.forName(in.readString()).asSubclass(FederateTask.class);
            } catch (ClassNotFoundException e) {
                throw new IOException("Trying to deserialise an unknown task class name", e);
            }
            taskSettings = new TaskSettings(in);
        }

        public Task createTask(long id, String type, String action, TaskId parentTaskId, Map<String, String> headers) {
            // Unlike the parent request, the description is a fixed text, not the request's
            // toString.
            return new FederateNodeTask(id, type, action, "federate task node request", parentTaskId, headers);
        }

        public String getJobId() {
            return jobId;
        }

        public Class<? extends FederateTask> getTaskClass() {
            return taskClass;
        }

        public TaskSettings getTaskSettings() {
            return taskSettings;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeString(jobId);
            out.writeString(taskClass.getName());
            taskSettings.writeTo(out);
        }
    }
}
