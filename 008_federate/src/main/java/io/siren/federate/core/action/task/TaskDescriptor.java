package io.siren.federate.core.action.task;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;

import io.siren.federate.core.task.Task2;

/**
 * Serializable description of a task: its implementation class and the id of the job it belongs to.
 */

public class TaskDescriptor implements Writeable {

    private Class<? extends Task2> taskClass;
    private String jobId;

    /**
     * Leaves both fields null, and both must be set before writeTo.
     */
    public TaskDescriptor() {

    }

    /**
     * The class name comes before the job id here, the reverse of the request classes. This order
     * must match writeTo.
     */
    public TaskDescriptor(StreamInput in) throws IOException {
        try {
            this.taskClass = Class.forName(in.readString()).asSubclass(Task2.class);
        } catch (ClassNotFoundException e) {
            throw new IOException("Trying to deserialise an unknown task class name", e);
        }
        this.jobId = in.readString();
    }

    /**
     * Sets the task class to be assigned to the incoming request.
     *
     * @param taskClass Task class.
     */
    public void setTaskClass(Class<? extends Task2> taskClass) {
        this.taskClass = taskClass;
    }

    public Class<? extends Task2> getTaskClass() {
        return this.taskClass;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getJobId() {
        return this.jobId;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // The order must match the stream constructor: class name, then job id.
        out.writeString(taskClass.getName());
        out.writeString(jobId);
    }

}
