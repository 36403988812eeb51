/*
 * Wraps the node client so that, when both a username and a password are configured, every action
 * run through it carries an Authorization header built from them. If either setting is empty,
 * getClient returns the injected client unchanged. The wrapper stashes the caller's thread context
 * for each call, so the caller's other headers are not sent. Only the override header is carried
 * across into the stashed context.
 */
package io.siren.federate.connector.client;

import io.siren.federate.connector.auth.BasicAuth;
import io.siren.federate.connector.settings.ConnectorSettings;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.action.Action;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.support.ContextPreservingActionListener;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.client.internal.FilterClient;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.concurrent.ThreadContext;

public class AuthenticatedClient {

    private final Client client;

    @Inject
    public AuthenticatedClient(
            final Settings settings,
            final Client client) {
        String username = ConnectorSettings.usernameSetting.get(settings);
        String password =  ConnectorSettings.passwordSetting.get(settings);

        // Both credentials must be non-empty to enable authentication; for example, a username
        // with an empty password leaves the client unwrapped.
        if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
            this.client = client;
        } else {
            this.client = new FilterClient(client) {

                @Override
                protected <Request extends ActionRequest, Response extends ActionResponse, RequestBuilder extends ActionRequestBuilder<Request, Response, RequestBuilder>> void doExecute(Action<Request, Response, RequestBuilder> action, Request request, ActionListener<Response> listener) {
                    ThreadContext threadContext = threadPool().getThreadContext();
                    String filters = threadContext.getHeader("_siren_override_connector_filter_deletion_");  //Save the override header before stashing the context.
                    // The listener runs back in the caller's context, not in the stashed one.
                    ActionListener<Response> callerListener = ContextPreservingActionListener.wrapPreservingContext(listener, threadContext);
                    // stashContext starts an empty context on this thread, dropping the caller's
                    // headers. Closing it at the end of the try block restores the caller's
                    // context, even if doExecute throws.
                    try (ThreadContext.StoredContext ctx = threadContext.stashContext()) {
                        // The header value comes from BasicAuth.encode applied to the configured
                        // credentials.
                        threadContext.putHeader("Authorization", BasicAuth.encode(username, password));
                        if (filters != null) {
                            threadContext.putHeader("_siren_override_connector_filter_deletion_", filters); //Re-add the override header.
                        }
                        // This must run inside the try block so the request is dispatched with
                        // only the Authorization and override headers. The listener passed on is
                        // the context-preserving wrapper, not the original one.
                        super.doExecute(action, request, callerListener);
                    }
                }
            };
        }
    }

    public Client getClient() {
        return client;
    }
}
