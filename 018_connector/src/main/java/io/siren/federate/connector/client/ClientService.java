/*
 * Supplies the client the connector uses for its internal requests. When both a username and a
 * password are configured, each request goes through a wrapper that swaps the caller's thread
 * context for a fresh one carrying HTTP Basic credentials. Otherwise the injected client is
 * returned unchanged. The wrapper carries one caller header across the swap so it still reaches
 * the executed action.
 */
package io.siren.federate.connector.client;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionType;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.support.ContextPreservingActionListener;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.client.internal.FilterClient;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.concurrent.ThreadContext;

import io.siren.federate.connector.auth.BasicAuth;
import io.siren.federate.connector.settings.ConnectorSettings;

public class ClientService {

	private final Client client;

	@Inject
	public ClientService(Settings settings, Client client) {
		String username = ConnectorSettings.usernameSetting.get(settings);
		String password = ConnectorSettings.passwordSetting.get(settings);
		if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)) {
			this.client = new FilterClient(client) {
				@Override
				protected <Request extends ActionRequest, Response extends ActionResponse> void doExecute(
						ActionType<Response> action, Request request, ActionListener<Response> listener) {

					ThreadContext threadContext = threadPool().getThreadContext();
					// Read before stashing, because stashContext clears the caller's headers and
					// this value would otherwise be lost.
					String overrideHeader = threadContext.getHeader("_siren_override_connector_filter_deletion_");
					// The listener runs back in the caller's context, not in the stashed one.
					ActionListener<Response> callerListener = ContextPreservingActionListener.wrapPreservingContext(listener, threadContext);
					try (final ThreadContext.StoredContext context = threadContext.stashContext()) {
						// Requests run with the configured connector credentials, since the
						// caller's own headers were cleared by the stash.
						threadContext.putHeader("Authorization", BasicAuth.encode(username, password));

						if (overrideHeader != null) {
							// Only re-added when the caller actually sent it, so requests without
							// the header stay without it.
							threadContext.putHeader("_siren_override_connector_filter_deletion_", overrideHeader);
						}

						super.doExecute(action, request, callerListener);
					}
				}
			};
		} else {
			this.client = client;
		}
	}

	public Client getClient() {
		return this.client;
	}
}
