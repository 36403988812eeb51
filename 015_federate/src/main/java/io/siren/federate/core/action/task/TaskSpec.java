/*
 * Serialisable pair of a FederateTask class and a job id. It writes the class name first and then
 * the job id, and the stream constructor reads them in that order.
 */
package io.siren.federate.core.action.task;

import io.siren.federate.core.task.FederateTask;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;

public class TaskSpec implements Writeable {
    private Class<? extends FederateTask> taskClass;

    private String jobId;

    /**
     * Leaves both fields null, so taskClass must be set before writeTo, which calls getName on it.
     */
    public TaskSpec() {

    }
    public TaskSpec(StreamInput in) throws IOException {
        try {
            // An unknown name becomes an IOException, while a class that is not a FederateTask
            // makes asSubclass throw ClassCastException.
            this.taskClass = Class.forName(in.readString())
                    .asSubclass(FederateTask.class);
        } catch (ClassNotFoundException e) {
            throw new IOException("Trying to deserialise an unknown task class name", e);
        }
        this.jobId = in.readString();
    }

    public void setTaskClass(Class<? extends FederateTask> taskClass) {
        this.taskClass = taskClass;
    }

    public Class<? extends FederateTask> getTaskClass() {
        return taskClass;
    }

    public void setJobId(String inputId) {
        this.jobId = inputId;
    }

    public String getJobId() {
        return this.jobId;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // Class name comes before the job id here, the reverse of the request classes.
        out.writeString(taskClass.getName());
        out.writeString(this.jobId);
    }
}
