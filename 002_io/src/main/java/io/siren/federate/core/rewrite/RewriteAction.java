package io.siren.federate.core.rewrite;

import org.elasticsearch.action.ActionType;
import org.elasticsearch.common.io.stream.Writeable;

/**
 * Internal action; replies are read through QueryRewriteResponse's stream constructor.
 */
public class RewriteAction extends ActionType<QueryRewriteResponse> {

  public static final RewriteAction INSTANCE = new RewriteAction();
  public static final String NAME = "cluster:internal/federate/connector/rewrite";

  private RewriteAction() {
    super(NAME);
  }

  public Writeable.Reader<QueryRewriteResponse> getResponseReader() {
    return QueryRewriteResponse::new;
  }
}
