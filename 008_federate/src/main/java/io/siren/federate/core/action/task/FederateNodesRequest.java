/*
 * Base nodes-level request that binds a job id, a Task2 implementation class and its TaskRouting
 * to work fanned out to cluster nodes. The fluent setters return the concrete request type, and
 * validate reports each missing value. writeTo appends job id, class name and routing after the
 * base fields, in the order the stream constructors read them. The nested NodeRequest is the
 * per-node request built from it: it copies the same three values, serialises them the same way
 * and runs as a FederateCancellableNodeTask.
 */
package io.siren.federate.core.action.task;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.support.nodes.BaseNodesRequest;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.tasks.TaskId;

import io.siren.federate.core.action.support.JobRequest;
import io.siren.federate.core.task.Task2;

public abstract class FederateNodesRequest<Request extends FederateNodesRequest<Request>> extends BaseNodesRequest<Request>
        implements JobRequest<Request> {

    private String jobId;
    /**
     * Stored as a Class but transmitted as its name, so the receiving node must be able to load it
     * as a Task2 subclass.
     */
    private Class<? extends Task2> taskClass;
    private TaskRouting taskSettings;

    public FederateNodesRequest(String... nodesIds) {
        super(nodesIds);
    }

    public FederateNodesRequest(StreamInput in) throws IOException {
        super(in);

        jobId = in.readString();
        try {
            // An unknown class name becomes an IOException. A class that is not a Task2
            // fails with the ClassCastException from asSubclass.
            taskClass = Class.forName(in.readString()).asSubclass(Task2.class);
        } catch (ClassNotFoundException e) {
            throw new IOException("Trying to deserialise an unknown task class name", e);
        }
        taskSettings = new TaskRouting(in);
    }

    public Task createTask(long id, String type, String action, TaskId parentTaskId, Map<String, String> headers) {
        // The request's toString is used as the task description.
        return new FederateCancellableNodeTask(id, type, action, toString(), parentTaskId, headers);
    }

    /**
     * Sets the task class to be assigned to the incoming request.
     *
     * @param taskClass Task class.
     */
    public Request setTaskClass(Class<? extends Task2> taskClass) {
        this.taskClass = taskClass;

        // Unchecked cast that is correct only when the subclass names itself as Request.
        return (Request) this;
    }

    public Class<? extends Task2> getTaskClass() {
        return taskClass;
    }

    /**
     * Sets the routing configuration of the task execution.
     *
     * @param taskSettings Task routing.
     * @return This instance.
     */
    public Request setTaskSettings(TaskRouting taskSettings) {
        this.taskSettings = taskSettings;

        return (Request) this;
    }

    public TaskRouting getTaskSettings() {
        return this.taskSettings;
    }

    @Override
    public Request setJobId(String jobId) {
        this.jobId = jobId;

        return (Request) this;
    }

    @Override
    public String getJobId() {
        return this.jobId;
    }

    @Override
    public ActionRequestValidationException validate() {
        // Errors accumulate, so one call reports every missing value. Null means the request is
        // complete, including whatever TaskRouting.validate checks.
        ActionRequestValidationException validationException = null;

        if (taskClass == null) {
            validationException = ValidateActions.addValidationError("Task class is missing", validationException);
        }

        if (taskSettings == null) {
            validationException = ValidateActions.addValidationError("Task settings are missing", validationException);
        } else {
            validationException = taskSettings.validate(validationException);
        }

        if (jobId == null) {
            validationException = ValidateActions.addValidationError("Job id is missing", validationException);
        }

        return validationException;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);

        out.writeString(jobId);
        // Expects validate to have passed: a null taskClass or taskSettings throws a
        // NullPointerException here.
        out.writeString(taskClass.getName());
        taskSettings.writeTo(out);
    }

    public static abstract class NodeRequest extends ActionRequest {

        private final String jobId;
        private final Class<? extends Task2> taskClass;
        private final TaskRouting taskSettings;

        /**
         * Reads the fields straight from the nodes request, so every node request made from it
         * shares the same TaskRouting instance.
         */
        public NodeRequest(FederateNodesRequest request) {
            jobId = request.jobId;
            taskClass = request.taskClass;
            taskSettings = request.getTaskSettings();
        }

        public NodeRequest(StreamInput in) throws IOException {
            // Reads the parent task id written by the transport request base before the federate
            // fields.
            super(in);

            jobId = in.readString();
            try {
                taskClass = Class.forName(in.readString()).asSubclass(Task2.class);
            } catch (ClassNotFoundException e) {
                throw new IOException("Trying to deserialise an unknown task class name", e);
            }
            taskSettings = new TaskRouting(in);
        }

        public Task createTask(long id, String type, String action, TaskId parentTaskId, Map<String, String> headers) {
            // Unlike the nodes request, the per-node task gets a fixed description rather than the
            // request's toString.
            return new FederateCancellableNodeTask(id, type, action, "federate task node request", parentTaskId, headers);
        }

        public String getJobId() {
            return jobId;
        }

        public Class<? extends Task2> getTaskClass() {
            return taskClass;
        }

        public TaskRouting getTaskSettings() {
            return this.taskSettings;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);

            // Same order as the stream constructor: job id, class name, then routing.
            out.writeString(jobId);
            out.writeString(taskClass.getName());
            taskSettings.writeTo(out);
        }

    }

}
