/*
 * Abstract plugin base. A subclass says which action names are sessions and gives the pool size
 * and the timeout, and this class wires them into one SessionTracker. The tracker is built in
 * createComponents and returned there as a component, then handed to Elasticsearch again as the
 * action filter. It also registers the get, internal get and clear session transport actions, and
 * REST handlers for listing and clearing.
 */
package io.siren.federate.session;

import io.siren.federate.session.action.admin.cluster.ClearSessionsAction;
import io.siren.federate.session.action.admin.cluster.GetSessionsAction;
import io.siren.federate.session.action.admin.cluster.InternalGetSessionsAction;
import io.siren.federate.session.action.admin.cluster.TransportClearSessionsAction;
import io.siren.federate.session.action.admin.cluster.TransportGetSessionsAction;
import io.siren.federate.session.action.admin.cluster.TransportInternalGetSessionsAction;
import io.siren.federate.session.rest.admin.cluster.RestClearSessionsAction;
import io.siren.federate.session.rest.admin.cluster.RestGetSessionsAction;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.support.ActionFilter;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.node.DiscoveryNodes;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.IndexScopedSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.settings.SettingsFilter;
import org.elasticsearch.features.NodeFeature;
import org.elasticsearch.plugins.ActionPlugin;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestHandler;

/**
 * Tracks the requests of the session actions as sessions (see {@link SessionTracker}), and serves
 * the list and clear session endpoints. The plugin that holds it says which actions are sessions,
 * and gives the size of the session pool and the session timeout in seconds.
 */
public abstract class SessionTrackerPlugin extends Plugin implements ActionPlugin {

    /**
     * Set only in createComponents. getActionFilters needs that call to have run first, since
     * List.of throws on a null element.
     */
    private SessionTracker sessionTracker;

    public SessionTrackerPlugin(Settings settings) {
    }

    /**
     * Tested against the action name of each request. A request whose action it rejects passes
     * through untracked.
     */
    public abstract Predicate<String> getSessionActionFilter();

    /**
     * These are suppliers, not values: SessionTracker calls them again on each request, so a
     * subclass may return values that change without rebuilding the tracker.
     */
    public abstract Supplier<Integer> getSizeSessionPool();

    /**
     * Seconds, since SessionTracker converts it with TimeUnit.SECONDS.
     */
    public abstract Supplier<Integer> getSessionTimeout();

    @Override
    public Collection<?> createComponents(PluginServices services) {
        // Only the suppliers are fetched here; their values are read again on each request.
        sessionTracker = new SessionTracker(getSessionActionFilter(), getSizeSessionPool(), getSessionTimeout(),
                services.clusterService());
        return List.of(sessionTracker);
    }

    @Override
    public List<ActionHandler<? extends ActionRequest, ? extends ActionResponse>> getActions() {
        // Binds each action type to the transport class that Elasticsearch creates to run it.
        return List.of(
                new ActionHandler<>(GetSessionsAction.INSTANCE, TransportGetSessionsAction.class),
                new ActionHandler<>(InternalGetSessionsAction.INSTANCE, TransportInternalGetSessionsAction.class),
                new ActionHandler<>(ClearSessionsAction.INSTANCE, TransportClearSessionsAction.class));
    }

    @Override
    public List<RestHandler> getRestHandlers(Settings settings, NamedWriteableRegistry namedWriteableRegistry,
                                             RestController restController, ClusterSettings clusterSettings,
                                             IndexScopedSettings indexScopedSettings, SettingsFilter settingsFilter,
                                             IndexNameExpressionResolver indexNameExpressionResolver,
                                             Supplier<DiscoveryNodes> nodesInCluster, Predicate<NodeFeature> clusterSupportsFeature) {
        // These two serve listing and clearing; no REST handler is registered here for the
        // internal get action.
        return List.of(new RestGetSessionsAction(restController), new RestClearSessionsAction(restController));
    }

    @Override
    public List<ActionFilter> getActionFilters() {
        // The filter is the same instance returned as a component, so one pool is shared by the
        // filter and by whatever gets the tracker as a component.
        return List.of(sessionTracker);
    }
}
