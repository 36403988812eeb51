/*
 * Supplies the Elasticsearch client the connector uses. When both the connector username and
 * password settings are non-empty, the client runs every action in a fresh thread context that
 * carries an Authorization header built from those credentials. Otherwise the injected client is
 * handed out unchanged. Across the context switch, the wrapper keeps one caller header, and it
 * restores the caller's context for the response listener.
 */
package io.siren.federate.connector.client;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.action.Action;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.support.ContextPreservingActionListener;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.client.internal.FilterClient;
import org.elasticsearch.common.component.AbstractComponent;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.concurrent.ThreadContext;

import io.siren.federate.connector.auth.BasicAuth;
import io.siren.federate.connector.settings.ConnectorSettings;

/**
 * An authenticated client to sends authenticated requests.
 */
public class AuthenticatedClient extends AbstractComponent {

  /**
   * Either the injected client or the authenticating wrapper around it, chosen once in the
   * constructor and never replaced.
   */
  private final Client client;

  @Inject
  public AuthenticatedClient(Settings settings, Client client) {
    super(settings);
    final String username = ConnectorSettings.USERNAME_SETTING.get(settings);
    final String password = ConnectorSettings.PASSWORD_SETTING.get(settings);

    // A missing or empty value for either setting disables authentication entirely; only when both
    // are present is the wrapper built.
    if(StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
      this.client = client;
    } else {
      this.client = new FilterClient(client) {

        @Override
        protected <Request extends ActionRequest, Response extends ActionResponse,
                RequestBuilder extends ActionRequestBuilder<Request, Response, RequestBuilder>>
        void doExecute(Action<Request, Response, RequestBuilder> action, Request request, ActionListener<Response> listener) {
          ThreadContext threadContext = this.threadPool().getThreadContext();
          // copy header from the current context
          String overrideHeader = threadContext.getHeader("_siren_override_connector_filter_deletion_");
          // The listener runs back in the caller's context, not in the stashed one.
          ActionListener<Response> callerListener = ContextPreservingActionListener.wrapPreservingContext(listener, threadContext);
          // stash the current context and add the authorization together with the copied header
          try (ThreadContext.StoredContext context = threadContext.stashContext()) {
            // After the stash, only headers put from here on reach the request, so any
            // Authorization header the caller carried is replaced by these credentials.
            threadContext.putHeader("Authorization", BasicAuth.headerValue(username,password));
            if (overrideHeader != null) {
              threadContext.putHeader("_siren_override_connector_filter_deletion_", overrideHeader);
            }
            // Dispatched inside the try so the request sees the stashed context; closing the
            // stored context then puts the caller's context back on this thread.
            super.doExecute(action, request, callerListener);
          }
        }

      };
    }
  }

  /**
   * Callers get the same instance every time; the choice made in the constructor is not revisited.
   */
  public Client getClient() {
    return client;
  }

}
