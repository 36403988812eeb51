/*
 * Action type that names the internal connector-rewrite action and supplies the reader used to
 * decode its replies.
 */
package io.siren.federate.core.rewrite;

import io.siren.federate.core.action.connector.ConnectorRewriteResponse;
import org.elasticsearch.action.ActionType;
import org.elasticsearch.common.io.stream.Writeable;

/**
 * Internal action; replies are read through ConnectorRewriteResponse's stream constructor.
 */
public class RewriteAction extends ActionType<ConnectorRewriteResponse> {

  public static final RewriteAction INSTANCE = new RewriteAction();
  public static final String NAME = "cluster:internal/federate/connector/rewrite";

  private RewriteAction() {
    super(NAME);
  }

  /**
   * Used when decoding a reply from another node; the reader builds the response from the stream.
   */
  public Writeable.Reader<ConnectorRewriteResponse> getResponseReader() {
    return ConnectorRewriteResponse::new;
  }
}
