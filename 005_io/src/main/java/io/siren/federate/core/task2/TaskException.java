/*
 * Wraps task errors as an Elasticsearch exception tagged with the job id and task type, stored
 * under the headers siren.job.id and siren.task.type. The three building constructors differ only
 * in how the message and cause are given. The StreamInput constructor rebuilds an instance from
 * the wire, and the headers come back through the base deserialisation rather than being added
 * again.
 */
package io.siren.federate.core.task2;

import java.io.IOException;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchWrapperException;
import org.elasticsearch.common.io.stream.StreamInput;

/**
 * Implementing ElasticsearchWrapperException lets Elasticsearch's unwrapping helpers look through
 * this exception to its cause.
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

    public TaskException(StreamInput in) throws IOException {
        super(in);
    }
}
