/*
 * Wraps the node's client so that, when a connector username and password are both configured,
 * every request it runs carries a Basic Authorization header built from them. The constructor
 * chooses once between the plain client and the filtering one, and getClient hands out that
 * choice. Each request runs in a fresh stashed thread context that keeps only the override header
 * from the caller. The response listener is restored to the caller's context.
 */
package io.siren.federate.connector.client;

import io.siren.federate.connector.auth.BasicAuth;
import io.siren.federate.connector.settings.ConnectorSettings;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.ActionType;
import org.elasticsearch.action.support.ContextPreservingActionListener;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.client.internal.FilterClient;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;

public class AuthenticatedClient {
    private final Client client;

    @Inject
    public AuthenticatedClient(Settings settings, Client client) {
        final String username = ConnectorSettings.usernameSetting.get(settings);
        final String password = ConnectorSettings.passwordSetting.get(settings);

        // If either setting is empty, requests are left unchanged, so both must be set for
        // authentication to apply.
        if (StringUtils.isEmpty(username) ||
            StringUtils.isEmpty(password)) {
            this.client = client;
        } else {
            this.client = new FilterClient(client) {
                @Override
                protected <Request extends ActionRequest, Response extends ActionResponse> void doExecute(ActionType<Response> action, Request request, ActionListener<Response> listener) {
                    final var threadContext = this.threadPool().getThreadContext();
                    // Read before stashing, because stashContext clears the caller's headers and
                    // the value would otherwise be lost.
                    final var overrideHeader = threadContext.getHeader("_siren_override_connector_filter_deletion_");
                    // The listener runs back in the caller's context, not in the stashed one.
                    final var callerListener = ContextPreservingActionListener.wrapPreservingContext(listener, threadContext);
                    // Closing the stash after doExecute returns puts the caller's original headers
                    // back on this thread.
                    try (final var context = threadContext.stashContext()) {
                        threadContext.putHeader("Authorization", BasicAuth.encode(username, password));
                        if (overrideHeader != null) {
                            threadContext.putHeader("_siren_override_connector_filter_deletion_", overrideHeader);
                        }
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
