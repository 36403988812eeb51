/*
 * Pipeline failure exception; the msg/args constructors pass both to ElasticsearchException, whose
 * {} placeholders take the args, and the wrapper interface marks it as wrapping a cause.
 */
package io.siren.federate.core.task.pipeline;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchWrapperException;

public class PipelineException extends ElasticsearchException implements ElasticsearchWrapperException {

    public PipelineException(Throwable t) {
        super(t);
    }

    public PipelineException(String msg, Object... args) {
        super(msg, args);
    }

    public PipelineException(String msg, Throwable cause, Object... args) {
        super(msg, cause, args);
    }
}
