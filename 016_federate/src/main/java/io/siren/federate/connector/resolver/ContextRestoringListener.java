/*
 * Runs a listener's callbacks under a thread context captured when the listener is wrapped. wrap
 * stores the current context with its response headers, then stashes it and puts back the request
 * headers minus a fixed set of security and opaque-id headers, so work started after wrap runs
 * without them. On response or failure, the stored context is restored around the delegate call,
 * and closing it afterwards brings back the context that was active before.
 */
package io.siren.federate.connector.resolver;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.common.util.concurrent.ThreadContext.StoredContext;

public final class ContextRestoringListener<R> implements ActionListener<R> {

  private final ActionListener<R> delegate;

  private final Supplier<StoredContext> contextSupplier;

  public ContextRestoringListener(Supplier<StoredContext> contextSupplier, ActionListener<R> delegate) {
      this.delegate = delegate;
      this.contextSupplier = contextSupplier;
  }


  @Override
  public void onResponse(R r) {
      try (StoredContext ignore = contextSupplier.get()) {
          delegate.onResponse(r);
      }
  }

  @Override
  public void onFailure(Exception e) {
      try (StoredContext ignore = contextSupplier.get()) {
          delegate.onFailure(e);
      }
  }


  @Override
  public String toString() {
      return getClass().getName() + "/" + delegate.toString();
  }

  /**
   * The StoredContext returned by stashContext is not kept, so the calling thread keeps running in
   * the filtered context after wrap returns. The headers copied here come from the context in
   * place before the stash.
   */
  public static <R> ContextRestoringListener<R> wrap(ActionListener<R> listener, ThreadContext threadContext) {
      StoredContext context = threadContext.newStoredContextPreservingResponseHeaders();
      Map<String, String> requestHeaders = new HashMap<String, String>(threadContext.getHeaders());
      requestHeaders.remove("_sg_dls_query");
      requestHeaders.remove("_sg_fls_fields");
      requestHeaders.remove("_sg_masked_fields");
      requestHeaders.remove("_opendistro_security_dls_query");
      requestHeaders.remove("_opendistro_security_fls_fields");
      requestHeaders.remove("_opendistro_security_masked_fields");
      requestHeaders.remove("X-Opaque-Id");
      threadContext.stashContext();
      threadContext.putHeader(requestHeaders);
      return new ContextRestoringListener<>(threadContext.wrapRestorable(context), listener);
  }
}
