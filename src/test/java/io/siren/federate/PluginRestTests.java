/*
 * Boots a suite-wide single-node cluster with the platform plug-in and the real Netty HTTP
 * transport. It then calls the plug-in's sessions and planner cache endpoints over HTTP with the
 * test REST client. Both tests share the one node for the whole suite.
 */
package io.siren.federate;

import io.siren.federate.core.SirenPlatformPlugin;

import java.util.Collection;
import java.util.List;

import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.test.ESIntegTestCase;
import org.elasticsearch.transport.netty4.Netty4Plugin;

/**
 * Starts a node with the plug-in as Elasticsearch loads it, and calls its REST endpoints over HTTP through the host.
 */
@ESIntegTestCase.ClusterScope(scope = ESIntegTestCase.Scope.SUITE, numDataNodes = 1, numClientNodes = 0)
public class PluginRestTests extends ESIntegTestCase {

    @Override
    protected Collection<Class<? extends Plugin>> nodePlugins() {
        // Netty4Plugin supplies the HTTP server that the REST client talks to once the mock
        // transport is turned off.
        return List.of(SirenPlatformPlugin.class, Netty4Plugin.class);
    }

    @Override
    protected boolean addMockHttpTransport() {
        // false keeps the framework from installing its mock HTTP transport, so requests go
        // through Netty and the real REST layer.
        return false;
    }

    public void testSessionsEndpointAnswersFromThePlugin() throws Exception {
        Response response = getRestClient().performRequest(new Request("GET", "/_siren/sessions"));
        assertEquals(200, response.getStatusLine().getStatusCode());
        String body = EntityUtils.toString(response.getEntity());
        // The body serves as the assertion message, so a failure shows what the endpoint actually
        // returned.
        assertTrue(body, body.contains("sessions"));
    }

    public void testPlannerCacheStatsAndClearAnswerFromThePlugin() throws Exception {
        String stats = EntityUtils.toString(getRestClient().performRequest(new Request("GET", "/_siren/planner/cache")).getEntity());
        // The stats must name both the optimizer and the field capabilities caches.
        assertTrue(stats, stats.contains("\"optimizer\"") && stats.contains("\"field_capabilities\""));
        Response cleared = getRestClient().performRequest(new Request("POST", "/_siren/planner/cache/_clear"));
        assertEquals(200, cleared.getStatusLine().getStatusCode());
        String body = EntityUtils.toString(cleared.getEntity());
        // The clear answer must report zero failed nodes.
        assertTrue(body, body.contains("\"failed\":0"));
    }
}
