/*
 * Planner failure that carries an Elasticsearch-formatted message with optional arguments and an
 * optional cause. The StreamInput constructor rebuilds it when it is read back from a transport
 * stream.
 */
package io.siren.federate.core.planner;

import java.io.IOException;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.StreamInput;

public class PlannerException
        extends ElasticsearchException {

    public PlannerException(String msg, Object... args) {
        super(msg, args);
    }

    public PlannerException(String msg, Throwable cause, Object... args) {
        super(msg, cause, args);
    }

    public PlannerException(StreamInput in)
            throws IOException {
        super(in);
    }
}
