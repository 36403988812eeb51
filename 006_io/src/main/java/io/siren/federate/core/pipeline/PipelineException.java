/*
 * Pipeline-specific ElasticsearchException. The message variants pass their format arguments on to
 * ElasticsearchException, and the wrapper marker lets Elasticsearch unwrap it to its cause.
 */
package io.siren.federate.core.pipeline;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchWrapperException;

public class PipelineException extends ElasticsearchException implements ElasticsearchWrapperException {

    public PipelineException(Throwable cause) {
        super(cause);
    }

    public PipelineException(String msg, Object... args) {
        super(msg, args);
    }

    public PipelineException(String msg, Throwable cause, Object... args) {
        super(msg, cause, args);
    }
}
