/*
 * Reports failures of the planning and job-setup steps as an ElasticsearchException. Message
 * arguments fill the {} placeholders the way ElasticsearchException formats them, and one
 * constructor reads the exception back from a stream.
 */
package io.siren.federate.core.planner;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.common.io.stream.StreamInput;

public class PlannerException extends ElasticsearchException {

    /**
     * Each node failure is attached as a suppressed exception, so every per-node cause appears
     * with the stack trace.
     */
    public PlannerException(List<FailedNodeException> failures, String msg, Object... args) {
        super(msg, args);
        // Make the failures suppressed
        for (FailedNodeException e : failures) {
            addSuppressed(e);
        }
    }

    public PlannerException(String msg, Object... args) {
        super(msg, args);
    }

    public PlannerException(String msg, Throwable cause, Object... args) {
        super(msg, cause, args);
    }

    /**
     * Rebuilds the exception from a transport stream.
     */
    public PlannerException(StreamInput in) throws IOException {
        super(in);
    }
}
