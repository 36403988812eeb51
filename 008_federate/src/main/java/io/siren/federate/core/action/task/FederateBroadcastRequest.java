/*
 * Base broadcast request that carries a job id, a Task2 implementation class and its TaskRouting
 * to every shard. The setters are fluent and return the concrete request type, and validate
 * reports whichever of the three values is missing. writeTo sends them after the base broadcast
 * fields as job id, class name and routing, which is the order both stream constructors read back.
 * The nested ShardRequest copies the three values from the broadcast request, so each shard-level
 * request carries the same job binding, and both levels run as a FederateCancellableShardTask so
 * cancellation listeners can be attached.
 */
package io.siren.federate.core.action.task;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.support.broadcast.BroadcastRequest;
import org.elasticsearch.action.support.broadcast.BroadcastShardRequest;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.tasks.TaskId;

import io.siren.federate.core.action.support.JobRequest;
import io.siren.federate.core.task.Task2;

/**
 * Broadcast request for a federate task.
 *
 * @param <Request> Actual type of the request.
 */
public abstract class FederateBroadcastRequest<Request extends FederateBroadcastRequest<Request>> extends BroadcastRequest<Request>
        implements JobRequest<Request> {

    private String jobId;
    /**
     * Sent over the wire by name and resolved again with Class.forName on the receiving node, so
     * the class must be loadable there.
     */
    private Class<? extends Task2> taskClass;
    private TaskRouting taskSettings;

    public FederateBroadcastRequest(String... indices) {
        super(indices);
    }

    public FederateBroadcastRequest(StreamInput in) throws IOException {
        super(in);

        this.jobId = in.readString();
        try {
            // The name must resolve to a Task2 subclass on the receiving node. An unknown
            // class becomes an IOException. A class that is not a Task2 fails with the
            // ClassCastException thrown by asSubclass.
            this.taskClass = Class.forName(in.readString()).asSubclass(Task2.class);
        } catch (ClassNotFoundException e) {
            throw new IOException("Trying to deserialise an unknown task class name", e);
        }
        this.taskSettings = new TaskRouting(in);
    }

    public Task createTask(long id, String type, String action, TaskId parentTaskId, Map<String, String> headers) {
        // The request's toString becomes the description shown for the running task.
        return new FederateCancellableShardTask(id, type, action, toString(), parentTaskId, headers);
    }

    /**
     * Sets the task class to be assigned to the incoming request.
     *
     * @param taskClass Task class.
     * @return This instance.
     */
    public Request setTaskClass(Class<? extends Task2> taskClass) {
        this.taskClass = taskClass;

        // Unchecked cast: it holds only when a subclass passes its own type as the Request
        // parameter.
        return (Request) this;
    }

    public Class<? extends Task2> getTaskClass() {
        return this.taskClass;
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
        // All problems are collected into one exception instead of stopping at the first, and null
        // is returned when every field is set and TaskRouting adds nothing. For example, a request
        // missing both the class and the job id yields one exception with two messages.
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

        // Requires all three fields to be non-null, which validate checks; a null taskClass or
        // taskSettings would fail here with a NullPointerException.
        out.writeString(jobId);
        out.writeString(taskClass.getName());
        taskSettings.writeTo(out);
    }

    public static abstract class ShardRequest extends BroadcastShardRequest {

        private final String jobId;
        private final Class<? extends Task2> taskClass;
        private final TaskRouting taskSettings;

        /**
         * Takes the values from the broadcast request, so every shard request built from one
         * broadcast shares its job id, its class and the same TaskRouting instance.
         */
        public ShardRequest(ShardId shardId, FederateBroadcastRequest request) {
            super(shardId, request);

            jobId = request.getJobId();
            taskClass = request.getTaskClass();
            taskSettings = request.getTaskSettings();
        }

        public ShardRequest(StreamInput in) throws IOException {
            super(in);

            jobId = in.readString();
            try {
                // Uses the same name resolution as the broadcast request: an unknown class becomes
                // an IOException.
                taskClass = Class.forName(in.readString()).asSubclass(Task2.class);
            } catch (ClassNotFoundException e) {
                throw new IOException("Trying to deserialise an unknown task class name", e);
            }
            taskSettings = new TaskRouting(in);

        }

        @Override
        public Task createTask(long id, String type, String action, TaskId parentTaskId, Map<String, String> headers) {
            return new FederateCancellableShardTask(id, type, action, toString(), parentTaskId, headers);
        }

        public String getJobId() {
            return jobId;
        }

        public Class<? extends Task2> getTaskClass() {
            return this.taskClass;
        }

        public TaskRouting getTaskSettings() {
            return this.taskSettings;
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
