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

import io.siren.federate.core.action.support.JobIdCarrier;
import io.siren.federate.core.task.FederateTask;

/**
 * Base class for federate broadcast request
 */
public abstract class TaskBroadcastRequest<Request extends TaskBroadcastRequest<Request>> extends BroadcastRequest<Request>
        implements JobIdCarrier<Request> {

    /**
     * Job id, task class and settings are all required by validate() and are copied into each
     * shard request.
     */
    private String jobId;
    private Class<? extends FederateTask> taskClass;
    private ShardTaskBuilder taskSettings;

    public TaskBroadcastRequest(final String... indices) {
        super(indices);
    }

    /**
     * Creates a {@link Task} to track the execution of this federate task.
     *
     * @param id the id of this task
     * @param type the type of this task
     * @param action the action name of this task
     * @param parentTaskId a task id of the parent of this task
     * @param headers other headers, like trace_id or others
     * @return the created task
     */
    public Task createTask(long id, String type, String action, TaskId parentTaskId, Map<String, String> headers) {
        // Creates a cancellable shard task so that observers can react to cancellation. The
        // description is built from the current fields, so set them first.
        return new FederateCancellableShardTask(id, type, action, getDescription(), parentTaskId, headers);
    }

    public Request setTaskClass(Class<? extends FederateTask> taskClass) {
        this.taskClass = taskClass;
        return (Request) this;
    }

    public Class<? extends FederateTask> getTaskClass() {
        return taskClass;
    }

    public Request setTaskSettings(final ShardTaskBuilder taskSettings) {
        this.taskSettings = taskSettings;
        return (Request) this;
    }

    public ShardTaskBuilder getTaskSettings() {
        return taskSettings;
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

    /**
     * Every missing field is collected into one exception rather than stopping at the first. A
     * null result means the request is valid. The settings run their own validation only when
     * present.
     */
    @Override
    public ActionRequestValidationException validate() {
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
    public final void writeTo(final StreamOutput out) throws IOException {
        // Final and always throws, so this request is never serialized. Shard requests carry its
        // fields instead.
        throw new UnsupportedOperationException("TaskBroadcastRequest cannot be serialized");
    }

    public static abstract class TaskShardRequest extends BroadcastShardRequest {
        private final String jobId;
        private final Class<? extends FederateTask> taskClass;
        private final ShardTaskBuilder taskSettings;

        /**
         * Copies the references from the parent request without checking them again.
         */
        public TaskShardRequest(ShardId shardId, TaskBroadcastRequest request) {
            super(shardId, request);
            this.jobId = request.getJobId();
            this.taskClass = request.getTaskClass();
            this.taskSettings = request.getTaskSettings();
        }

        /**
         * Reads in the exact order writeTo writes: base fields, job id, task class name, then
         * settings.
         */
        public TaskShardRequest(StreamInput in) throws IOException {
            super(in);
            jobId = in.readString();
            try {
                // The name must resolve locally to a FederateTask subclass. An unknown name
                // becomes an IOException, and a class of the wrong type makes asSubclass throw
                // ClassCastException.
                taskClass = Class.forName(in.readString()).asSubclass(FederateTask.class);
            } catch (ClassNotFoundException e) {
                throw new IOException("Trying to deserialise an unknown task class name", e);
            }
            taskSettings = new ShardTaskBuilder(in);
        }

        /**
         * Creates a {@link Task} to track the execution of this federate task.
         *
         * @param id the id of this task
         * @param type the type of this task
         * @param action the action name of this task
         * @param parentTaskId a task id of the parent of this task
         * @param headers other headers, like trace_id or others
         * @return the created task
         */
        public Task createTask(long id, String type, String action, TaskId parentTaskId, Map<String, String> headers) {
            // Creates a cancellable shard task whose description shows this shard request's
            // fields.
            return new FederateCancellableShardTask(id, type, action, getDescription(), parentTaskId, headers);
        }

        public String getJobId() {
            return jobId;
        }

        public Class<? extends FederateTask> getTaskClass() {
            return taskClass;
        }

        public ShardTaskBuilder getTaskSettings() {
            return taskSettings;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            // The write order must match the stream constructor. Job id, task class and settings
            // must be non-null here.
            super.writeTo(out);
            out.writeString(jobId);
            out.writeString(taskClass.getName());
            taskSettings.writeTo(out);
        }

        public String getDescription() {
            return String.format("TaskShardRequest[s] with {jobId=%s, taskClass=%s, taskSettings=%s, requestId=%s}",
                    jobId, taskClass, taskSettings, getRequestId());
        }
    }

    public String getDescription() {
        return String.format("TaskBroadcastRequest with {jobId=%s, taskClass=%s, taskSettings=%s, requestId=%s}",
                jobId, taskClass, taskSettings, getRequestId());
    }
}
