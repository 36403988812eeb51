/*
 * Serializable pair of a FederateTask subclass and a job id. The class is sent by name and loaded
 * again with Class.forName when read, so the receiving node must have that class on its classpath.
 */
package io.siren.federate.core.action.task;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;

import io.siren.federate.core.task.FederateTask;

public class TaskDescriptor implements Writeable {
    private Class<? extends FederateTask> taskClass;
    private String jobId;

    public TaskDescriptor() {
    }

    public TaskDescriptor(StreamInput in) throws IOException {
        try {
            // A name that does not resolve to a class becomes an IOException, and a class outside
            // FederateTask fails in `asSubclass` with a ClassCastException.
            taskClass = Class.forName(in.readString()).asSubclass(FederateTask.class);
        } catch (ClassNotFoundException e) {
            throw new IOException("Trying to deserialise an unknown task class name", e);
        }
        // Read order, class name then job id, must match `writeTo`.
        jobId = in.readString();
    }

    public void setTaskClass(final Class<? extends FederateTask> taskClass) {
        this.taskClass = taskClass;
    }

    public Class<? extends FederateTask> getTaskClass() {
        return taskClass;
    }

    public void setJobId(final String jobId) {
        this.jobId = jobId;
    }

    public String getJobId() {
        return jobId;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // Both fields must be set before writing; the no-argument constructor leaves them null.
        out.writeString(taskClass.getName());
        out.writeString(jobId);
    }
}
