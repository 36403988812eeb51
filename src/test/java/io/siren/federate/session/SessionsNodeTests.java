/*
 * Runs a single-node cluster with a subclass of the session plugin that treats cluster health
 * requests as sessions, with a pool of 10 and a timeout of 60. A health request waiting for two
 * nodes cannot be met on one node, so it stays running for up to five seconds. Meanwhile the test
 * lists it as the one active session, clears it, and finds none left.
 */
package io.siren.federate.session;

import io.siren.federate.session.action.admin.cluster.ClearSessionsAction;
import io.siren.federate.session.action.admin.cluster.ClearSessionsRequest;
import io.siren.federate.session.action.admin.cluster.GetSessionsAction;
import io.siren.federate.session.action.admin.cluster.GetSessionsRequest;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.elasticsearch.action.ActionFuture;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.test.ESSingleNodeTestCase;

/**
 * The entry plug-in sizes the session pool from the licence, which none is installed here, so the
 * sessions jobs run on the sub-plug-in embedded the same way, with a pool and a watched action.
 */
public class SessionsNodeTests extends ESSingleNodeTestCase {

    /**
     * The node builds the plugin by reflection, so it must be a public static class with a
     * Settings constructor.
     */
    public static class Sessions extends SessionTrackerPlugin {
        public Sessions(Settings settings) {
            super(settings);
        }

        @Override
        public Predicate<String> getSessionActionFilter() {
            // Only the health action is tracked, so the one pending health request is the only
            // session.
            return "cluster:monitor/health"::equals;
        }

        @Override
        public Supplier<Integer> getSizeSessionPool() {
            return () -> 10;
        }

        @Override
        public Supplier<Integer> getSessionTimeout() {
            return () -> 60;
        }
    }

    @Override
    protected Collection<Class<? extends Plugin>> getPlugins() {
        return List.of(Sessions.class);
    }

    public void testSessionsAreListedAndCleared() throws Exception {
        // Two nodes never join here, so this request stays pending until its five-second timeout,
        // leaving time to list and clear it.
        ActionFuture<ClusterHealthResponse> health = client().admin().cluster().prepareHealth()
                .setWaitForNodes(">=2").setTimeout(TimeValue.timeValueSeconds(5)).execute();
        // The health request may not be registered yet when the listing runs, so assertBusy
        // retries.
        assertBusy(() -> assertEquals(1, client().execute(GetSessionsAction.INSTANCE, new GetSessionsRequest()).get()
                .getActiveSessionIds().length));
        assertEquals(1, client().execute(ClearSessionsAction.INSTANCE, new ClearSessionsRequest()).get().getNumFreed());
        assertEquals(0, client().execute(GetSessionsAction.INSTANCE, new GetSessionsRequest()).get().getActiveSessionIds().length);
        // Waiting on the health future lets the request finish before the node shuts down.
        health.actionGet();
    }
}
