/*
 * Elasticsearch exception raised for planning failures; it can carry per-node failures as
 * suppressed exceptions and can be rebuilt from a stream.
 */
package io.siren.federate.core.planner;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.common.io.stream.StreamInput;

public class PlannerException extends ElasticsearchException {

  public PlannerException(List<FailedNodeException> fNodes, String msg, Object ... args) {
    super(msg, args);
    // Each node failure is attached as a suppressed exception, so it stays visible in the stack
    // trace without replacing the main message.
    for (FailedNodeException e: fNodes) {
      addSuppressed(e);
    }
  }

  public PlannerException(String msg, Object ... args) {
    super(msg, args);
  }

  public PlannerException(String msg, Throwable cause, Object ... args) {
    super(msg, cause, args);
  }

  public PlannerException(StreamInput in) throws IOException {
    super(in);
  }
}
