/*
 * Base for broadcast requests that carry a job id, a Task2 subclass and CollectorSettings down to
 * shards. The nested FederateShardRequest copies these three from its parent when built for a
 * shard. Both types serialise the three after the base fields in the same order, and both create
 * CancellableShardTask so that cancel observers can be attached. validate reports each missing
 * value and also runs the collector settings' own checks.
 */
package io.siren.federate.core.task;

import io.siren.federate.core.request.JobIdBuilder;
import io.siren.federate.core.task.Task2;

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
 * Generic federate broadcast request
 */
public abstract class FederateBroadcastRequest<Request extends FederateBroadcastRequest<Request>>
        extends BroadcastRequest<Request> implements JobIdBuilder<Request> {

    private String jobId;
    private Class<? extends Task2> taskClass;
    private CollectorSettings collectorSettings;

    public FederateBroadcastRequest(String... indices) {
        super(indices);
    }

    /**
     * Read from a stream.
     */
    public FederateBroadcastRequest(StreamInput in) throws IOException {
        super(in);
        // The read order (base fields, job id, task class name, collector settings) must match
        // writeTo.
        this.jobId = in.readString();
        try {
            // The task class is loaded by name. An unknown name becomes an IOException, and a
            // class that is not a Task2 subclass throws a ClassCastException.
            this.taskClass = Class.forName(in.readString())
                    .asSubclass(Task2.class);
        } catch (ClassNotFoundException e) {
            throw new IOException("Trying to deserialise an unknown task class name", e);
        }
        this.collectorSettings = new CollectorSettings(in);
    }

    @Override
    public Task createTask(long id, String type, String action, TaskId parentTaskId,
                           Map<String, String> headers) {
        // Uses this request's toString as the task description.
        return new CancellableShardTask(id, type, action, this.toString(), parentTaskId, headers);
    }

    public Request setTaskClass(final Class<? extends Task2> taskClass) {
        this.taskClass = taskClass;
        return (Request) this;
    }

    public Class<? extends Task2> getTaskClass() {
        return taskClass;
    }

    public Request setCollectorSettings(final CollectorSettings collectorSettings) {
        this.collectorSettings = collectorSettings;
        return (Request) this;
    }

    public CollectorSettings getCollectorSettings() {
        return collectorSettings;
    }

    /**
     * Implements JobIdBuilder by storing the id and returning this object typed as the concrete
     * request.
     */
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
     * Collects every problem instead of stopping at the first, so one exception can list a missing
     * task class, invalid settings and a missing job id together.
     */
    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = null;
        if (taskClass == null) {
            validationException = ValidateActions.addValidationError("Task class is missing", validationException);
        }
        if (collectorSettings == null) {
            validationException = ValidateActions.addValidationError("Collector settings are missing", validationException);
        } else {
            validationException = collectorSettings.validate(validationException);
        }
        if (jobId == null) {
            validationException = ValidateActions.addValidationError("Job id is missing", validationException);
        }
        return validationException;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        // writeTo expects a request that passes validate: a non-null job id, task class and
        // collector settings.
        out.writeString(jobId);
        out.writeString(taskClass.getName());
        collectorSettings.writeTo(out);
    }

    /**
     * Generic federate shard request
     */
    public static abstract class FederateShardRequest extends BroadcastShardRequest {

        private final String jobId;
        private final Class<? extends Task2> taskClass;
        private final CollectorSettings collectorSettings;

        /**
         * Copies references from the parent, so every shard request shares the parent's
         * CollectorSettings instance.
         */
        public FederateShardRequest(ShardId shardId, FederateBroadcastRequest request) {
            super(shardId, request);
            this.jobId = request.getJobId();
            this.taskClass = request.getTaskClass();
            this.collectorSettings = request.getCollectorSettings();
        }

        /**
         * Reads the fields in the same order that writeTo below writes them.
         */
        public FederateShardRequest(StreamInput in) throws IOException {
            super(in);
            this.jobId = in.readString();
            try {
                this.taskClass = Class.forName(in.readString())
                        .asSubclass(Task2.class);
            } catch (ClassNotFoundException e) {
                throw new IOException("Trying to deserialise an unknown task class name", e);
            }
            this.collectorSettings = new CollectorSettings(in);
        }

        @Override
        public Task createTask(long id, String type, String action, TaskId parentTaskId,
                               Map<String, String> headers) {
            // Shard-level tasks are cancellable shard tasks as well, described by this request's
            // toString.
            return new CancellableShardTask(id, type, action, this.toString(), parentTaskId, headers);
        }

        public String getJobId() {
            return jobId;
        }

        public Class<? extends Task2> getTaskClass() {
            return taskClass;
        }

        public CollectorSettings getCollectorSettings() {
            return collectorSettings;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            // Written after the base shard fields in the order job id, task class name, collector
            // settings. The stream constructor depends on this order.
            super.writeTo(out);
            out.writeString(jobId);
            out.writeString(taskClass.getName());
            collectorSettings.writeTo(out);
        }
    }
}
