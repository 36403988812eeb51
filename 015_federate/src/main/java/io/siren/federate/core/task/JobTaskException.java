/*
 * An Elasticsearch exception that tags a failure with the job id and task type as response
 * headers, so both travel with the error. It implements ElasticsearchWrapperException, which marks
 * it as a wrapper around its cause.
 */
package io.siren.federate.core.task;

import java.io.IOException;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchWrapperException;
import org.elasticsearch.common.io.stream.StreamInput;

public class JobTaskException extends ElasticsearchException implements ElasticsearchWrapperException {

	private static final String JOB_ID_HEADER = "siren.job.id";
	private static final String TASK_TYPE_HEADER = "siren.task.type";

	public JobTaskException(String jobId, String taskType, Throwable cause) {
		super(cause);
		addHeader(JOB_ID_HEADER, jobId);
		addHeader(TASK_TYPE_HEADER, taskType);
	}

	/**
	 * The message may hold {} placeholders, which the superclass fills from args in order.
	 */
	public JobTaskException(String jobId, String taskType, String msg, Object... args) {
		super(msg, args);
		addHeader(JOB_ID_HEADER, jobId);
		addHeader(TASK_TYPE_HEADER, taskType);
	}

	public JobTaskException(String jobId, String taskType, String msg, Throwable cause) {
		super(msg, cause);
		addHeader(JOB_ID_HEADER, jobId);
		addHeader(TASK_TYPE_HEADER, taskType);
	}

	/**
	 * Rebuilds the exception from the transport stream; the superclass reads back the message,
	 * cause and headers, so the job and task headers need no extra reading here.
	 */
	public JobTaskException(StreamInput in) throws IOException {
		super(in);
	}

}
