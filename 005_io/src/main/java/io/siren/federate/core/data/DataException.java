/*
 * Elasticsearch exception for data staging failures, built from a message and arguments or a
 * cause, or rebuilt from a transport stream.
 */
package io.siren.federate.core.data;

import java.io.IOException;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.StreamInput;

public class DataException extends ElasticsearchException {

    public DataException(String msg, Object ... args) {
        super(msg, args);
    }

    public DataException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public DataException(StreamInput in) throws IOException {
        super(in);
    }

}
