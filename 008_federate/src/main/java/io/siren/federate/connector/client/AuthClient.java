/*
 * Supplies the Client that connector code uses to run actions, wrapped so each action runs with
 * Basic authentication when both a connector username and password are configured. The wrapper
 * stashes the caller's thread context, then sets an Authorization header plus the filter-deletion
 * override header when one is present, and dispatches. The listener is wrapped so the caller's
 * context is restored when the response or failure arrives. If either credential is empty, the
 * given client is returned unwrapped.
 */
package io.siren.federate.connector.client;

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
import org.elasticsearch.common.util.concurrent.ThreadContext;

import io.siren.federate.connector.auth.BasicAuth;
import io.siren.federate.connector.settings.ConnectorSettings;

public class AuthClient {

    private final Client client;

    @Inject
    public AuthClient(final Settings settings, final Client client) {
        final String username = ConnectorSettings.usernameSetting.get(settings);
        final String password = ConnectorSettings.passwordSetting.get(settings);
        // Both must be non-empty; an empty or missing username or password turns authentication
        // off entirely instead of sending partial credentials.
        final boolean authenticationEnabled = !StringUtils.isEmpty(username) && !StringUtils.isEmpty(password);

        if (authenticationEnabled) {
            this.client = new FilterClient(client) {
                @Override
                protected <Request extends ActionRequest,
                        Response extends ActionResponse> void doExecute(final ActionType<Response> action,
                                                                      final Request request,
                                                                      final ActionListener<Response> listener) {
                    final ThreadContext threadContext = this.threadPool().getThreadContext();

                    // Read before stashing, because stashContext clears the current headers and
                    // this value would otherwise be lost.
                    final String overriddenFifHeader =
                            threadContext.getHeader("_siren_override_connector_filter_deletion_");
                    // Wrapped while the caller's context is still current, so the listener runs in
                    // that context and not in the stashed one that carries the credentials.
                    final ActionListener<Response> contextPreservingListener =
                            ContextPreservingActionListener.wrapPreservingContext(listener, threadContext);

                    // The stored context is restored when this block closes, so the Authorization
                    // header does not stay on the caller's thread after dispatch.
                    try (ThreadContext.StoredContext ignored = threadContext.stashContext()) {
                        threadContext.putHeader("Authorization", BasicAuth.encode(username, password));

                        if (overriddenFifHeader != null) { // carry the override header into the stashed context
                            threadContext.putHeader("_siren_override_connector_filter_deletion_",
                                    overriddenFifHeader);
                        }

                        super.doExecute(action, request, contextPreservingListener);
                    }
                }
            };
        } else {
            this.client = client;
        }
    }

    public Client getClient() {
        return client;
    }
}
