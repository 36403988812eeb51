package io.siren.federate.core.io.memory;

import org.elasticsearch.ElasticsearchException;

/**
 * Thrown on an invalid access to a closed vector.
 */
public class ClosedVectorException extends ElasticsearchException {

  /**
   * The message is fixed and does not say which vector was accessed.
   */
  public ClosedVectorException() {
    super("Invalid access to a closed vector");
  }

}
