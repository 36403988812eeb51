/*
 * Abstract base for broadcast requests that carry a job id, the FederateTask class to run and its
 * TaskSettings to every matching shard. The coordinating request is filled through chained setters
 * and checked by validate. It is then serialised after the broadcast base fields in the order job
 * id, task class name, settings, and the stream constructor reads them back in that same order.
 * ShardRequest copies the three values from the parent for each shard and keeps the same wire
 * layout. Both levels create a FederateShardTask, so cancellation listeners can be attached to
 * them.
 */
package io.siren.federate.core.action.task;

import io.siren.federate.core.action.builder.JobIdBuilder;
import io.siren.federate.core.task.FederateTask;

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

/**
 * A broadcast request that is propagated to all matching shards.
 */
public abstract class FederateBroadcastRequest<Request extends FederateBroadcastRequest<Request>> extends BroadcastRequest<Request> implements JobIdBuilder<Request> {
    /**
     * Sent as its binary name and resolved again with Class.forName on the receiving side, so the
     * class must be loadable there.
     */
    private Class<? extends FederateTask> taskClass;
    private TaskSettings taskSettings;
    private String jobId;

    /**
     * Indices go to the broadcast base; task class, settings and job id start null and must be set
     * before validate passes.
     */
    public FederateBroadcastRequest(String... indices) {
        super(indices);
    }

    public FederateBroadcastRequest(StreamInput in) throws IOException {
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
        return new FederateShardTask(id, type, action, this.toString(), parentTaskId, headers);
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

    @Override
    public Request setJobId(String jobId) {
        this.jobId = jobId;
        return (Request) this;
    }

    @Override
    public String getJobId() {
        return this.jobId;
    }

    /**
     * Collects every problem into one exception instead of stopping at the first, and returns null
     * only when task class, settings with at least one target kind, and job id are all present.
     */
    @Override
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
        // serialising, as validate checks.
        super.writeTo(out);
        out.writeString(this.jobId);
        out.writeString(taskClass.getName());
        taskSettings.writeTo(out);
    }

    /**
     * Per-shard copy of the parent's job id, task class and settings, held in final fields.
     */
    public abstract static class ShardRequest extends BroadcastShardRequest {
        private final Class<? extends FederateTask> taskClass;
        private final TaskSettings taskSettings;
        private final String jobId;

        public ShardRequest(ShardId shardId, FederateBroadcastRequest request) {
            super(shardId, request);
            this.jobId = request.getJobId();
            this.taskClass = request.getTaskClass();
            // Takes the parent's settings object by reference, so every shard request built from
            // one parent shares it until serialised.
            this.taskSettings = request.getTaskSettings();
        }

        public ShardRequest(StreamInput in) throws IOException {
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
            return new FederateShardTask(id, type, action, this.toString(), parentTaskId, headers);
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
