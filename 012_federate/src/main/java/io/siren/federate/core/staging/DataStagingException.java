/*
 * Error raised by the staging code. Message arguments fill {} placeholders in order, and the
 * stream constructor rebuilds the exception when it is read from the wire.
 */
package io.siren.federate.core.staging;

import java.io.IOException;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.StreamInput;

public class DataStagingException extends ElasticsearchException {

    public DataStagingException(String msg, Object... args) {
        super(msg, args);
    }

    public DataStagingException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public DataStagingException(StreamInput in) throws IOException {
        super(in);
    }

}
