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

import io.siren.federate.core.action.support.JobIdCarrier;
import io.siren.federate.core.task.FederateTask;

/**
 * Node-level counterpart of TaskBroadcastRequest. Its job id, task class and settings reach each
 * node through TaskNodeRequest.
 */
public abstract class FederateNodesTaskRequest<Request extends FederateNodesTaskRequest<Request>> extends BaseNodesRequest<Request>
        implements JobIdCarrier<Request> {

    private String jobId;
    private Class<? extends FederateTask> taskClass;
    private ShardTaskBuilder taskSettings;

    public FederateNodesTaskRequest(final String... nodesIds) {
        super(nodesIds);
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
        // Creates a cancellable node task that notifies registered observers on cancellation. The
        // description reflects the fields at this moment.
        return new FederateCancellableNodeTask(id, type, action, getDescription(), parentTaskId, headers);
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
     * Reports every missing field in one exception, and returns null when nothing is missing. The
     * settings are validated only when present.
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

    public static abstract class TaskNodeRequest extends ActionRequest {
        private final String jobId;
        private final Class<? extends FederateTask> taskClass;
        private final ShardTaskBuilder taskSettings;

        /**
         * Reads the parent's fields directly, giving the same values as the getters, with no
         * validation.
         */
        public TaskNodeRequest(FederateNodesTaskRequest request) {
            this.jobId = request.jobId;
            this.taskClass = request.taskClass;
            this.taskSettings = request.getTaskSettings();
        }

        /**
         * Field order must mirror writeTo: base fields, job id, task class name, then settings.
         */
        public TaskNodeRequest(StreamInput in) throws IOException {
            super(in);
            jobId = in.readString();
            try {
                // The name must resolve locally to a FederateTask subclass. An unknown name is
                // rethrown as an IOException.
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
            // Creates a node-level cancellable task described by this node request.
            return new FederateCancellableNodeTask(id, type, action, getDescription(), parentTaskId, headers);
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
        public String toString() {
            // Shows the job id and settings but not the task class.
            return String.format("TaskNodeRequest[n] with {id=%s, %s}", jobId, taskSettings);
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            // Job id, task class and settings must be non-null, and the order must match the
            // stream constructor.
            super.writeTo(out);
            out.writeString(jobId);
            out.writeString(taskClass.getName());
            taskSettings.writeTo(out);
        }

        public String getDescription() {
            return String.format("TaskNodeRequest[n] with {jobId=%s, taskClass=%s, taskSettings=%s, getRequestId=%s, getShouldStoreResult=%s}",
                    jobId, taskClass, taskSettings, getRequestId(), getShouldStoreResult());
        }
    }

    public String getDescription() {
        return String.format("TaskNodesRequest with {jobId=%s, taskClass=%s, taskSettings=%s, getRequestId=%s, getShouldStoreResult=%s}",
                jobId, taskClass, taskSettings, getRequestId(), getShouldStoreResult());
    }
}
