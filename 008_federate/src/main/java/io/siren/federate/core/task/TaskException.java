/*
 * Wraps a task error as an Elasticsearch exception tagged with the job id and task type as
 * headers, so the failing job and the kind of task travel with the error. Three constructors wrap
 * a cause, a formatted message, or both. The StreamInput constructor rebuilds the exception from
 * the wire form that the base class writes.
 */
package io.siren.federate.core.task;

import java.io.IOException;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchWrapperException;
import org.elasticsearch.common.io.stream.StreamInput;

/**
 * Exception thrown by tasks
 */
public class TaskException extends ElasticsearchException implements ElasticsearchWrapperException {
    private static final String JOB_ID_HEADER = "siren.job.id";
    private static final String TASK_TYPE_HEADER = "siren.task.type";

    public TaskException(String jobId, String taskType, Throwable cause) {
        super(cause);
        addHeader(JOB_ID_HEADER, jobId);
        addHeader(TASK_TYPE_HEADER, taskType);
    }

    public TaskException(String jobId, String taskType, String msg, Object... args) {
        super(msg, args);
        addHeader(JOB_ID_HEADER, jobId);
        addHeader(TASK_TYPE_HEADER, taskType);
    }

    public TaskException(String jobId, String taskType, String msg, Throwable cause) {
        super(msg, cause);
        addHeader(JOB_ID_HEADER, jobId);
        addHeader(TASK_TYPE_HEADER, taskType);
    }

    public TaskException(StreamInput in) throws IOException{
        super(in);
    }

}
