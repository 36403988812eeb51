package io.siren.federate.core.planner;

import java.io.IOException;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.StreamInput;

/**
 * Planner failure carried as an ElasticsearchException, so it can cross nodes through the
 * StreamInput constructor. The args fill placeholders in msg.
 */
public class PlannerException extends ElasticsearchException {

  /**
   * Creates a new exception.
   * @param msg the exception message.
   * @param args the exception arguments.
   */
  public PlannerException(final String msg, final Object... args) {
    super(msg, args);
  }

  /**
   * Creates a new exception.
   * @param msg the exception message.
   * @param cause the source exception.
   * @param args the exception arguments.
   */
  public PlannerException(final String msg, final Throwable cause, final Object... args) {
    super(msg, cause, args);
  }

  /**
   * Creates a new exception.
   * @param in the stream input to deserialize the exception from.
   * @throws IOException if an I/O error occurred while reading from the stream input.
   */
  public PlannerException(final StreamInput in) throws IOException {
    // Used when the exception is read back on another node.
    super(in);
  }

}
