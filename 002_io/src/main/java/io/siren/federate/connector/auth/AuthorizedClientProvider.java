package io.siren.federate.connector.auth;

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
import org.elasticsearch.common.util.concurrent.ThreadContext;

/**
 * Supplies the client used for connector actions. When both a username and a password are set,
 * every action runs with basic auth for that user. If either one is missing or empty, the delegate
 * is returned unchanged and actions run with the caller's own context.
 */
public class AuthorizedClientProvider {

    private final Client client;

    @Inject
    public AuthorizedClientProvider(Settings settings, Client delegate) {
        final String username = ConnectorSettings.usernameSetting.get(settings);
        final String password = ConnectorSettings.passwordSetting.get(settings);

        if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
            client = delegate;
        } else {
            client = new FilterClient(delegate) {
                @Override
                protected <
                        Request extends ActionRequest,
                        Response extends ActionResponse
                    > void doExecute(ActionType<Response> action, Request request, ActionListener<Response> listener)
                {
                    // Executes every request as the configured user
                    ThreadContext threadContext = threadPool().getThreadContext();
                    
                    // Retrieve, if set, the previous value of the override header in order to restore it after stashing the thread context
                    String overrideHeaderValue = threadContext.getHeader("_siren_override_connector_filter_deletion_");
                    // The listener runs back in the caller's context, not in the stashed one.
                    ActionListener<Response> callerListener = ContextPreservingActionListener.wrapPreservingContext(listener, threadContext);
                    
                    // Create a new 'empty' thread context (suppressing the existing headers of the thread context)
                    try (ThreadContext.StoredContext ctx = threadContext.stashContext()) {
                    	// Put Auth Header
                    	threadContext.putHeader("Authorization", BasicAuth.encode(username, password));
                    	
                    	// Put the override header read before stashing the context so it is kept for the underlying execution
                    	if (overrideHeaderValue != null) {
                        	threadContext.putHeader("_siren_override_connector_filter_deletion_", overrideHeaderValue);
                    	}
                    	
                    	// This is called inside the try block so the action is dispatched while
                    	// the stashed context holds only the headers set above. The caller's
                    	// context is restored when ctx closes, after doExecute returns.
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
