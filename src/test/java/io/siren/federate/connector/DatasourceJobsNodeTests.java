/*
 * Starts one Elasticsearch node that loads the platform plugin and sets the connector.jdbc node
 * attribute. It then calls the datasource REST routes and asks field capabilities of a virtual
 * index. REST calls go through send, which builds a new RestController, registers every handler
 * the plugin returns, dispatches a fake request and waits for the captured response. Datasources
 * and virtual indices are stored first through their transport actions on the node client. The
 * field-caps test points the remote cluster alias self at this node's own transport address and
 * clears that persistent setting in a finally block, so later tests do not inherit it.
 */
package io.siren.federate.connector;

import io.siren.federate.connector.action.datasource.put.DatasourcePutAction;
import io.siren.federate.connector.action.datasource.put.DatasourcePutRequest;
import io.siren.federate.connector.action.index.put.IndexPutAction;
import io.siren.federate.connector.action.index.put.IndexPutRequest;
import io.siren.federate.core.SirenPlatformPlugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.action.fieldcaps.FieldCapabilitiesResponse;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.settings.IndexScopedSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.settings.SettingsFilter;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.indices.breaker.NoneCircuitBreakerService;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.plugins.PluginsService;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.telemetry.tracing.Tracer;
import org.elasticsearch.test.ESSingleNodeTestCase;
import org.elasticsearch.test.rest.FakeRestChannel;
import org.elasticsearch.test.rest.FakeRestRequest;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;
import org.elasticsearch.usage.UsageService;
import org.elasticsearch.xcontent.NamedXContentRegistry;
import org.elasticsearch.xcontent.ObjectPath;
import org.elasticsearch.xcontent.XContentType;

import static org.hamcrest.Matchers.containsString;

/**
 * The datasource routes that list the drivers and suggest transforms, and the field capabilities of a virtual index, which
 * its datasource answers. The JDBC datasource is Calcite's own driver over an inline model; the Elasticsearch datasource is
 * this cluster, reached as the remote cluster "self".
 */
public class DatasourceJobsNodeTests extends ESSingleNodeTestCase {

    /**
     * The URL embeds a Calcite model whose default schema S holds one view T, which selects a
     * single literal row with columns ID and NAME; the transforms test expects exactly those two
     * names in that order. Quotes are escaped twice because the model JSON sits inside a JSON
     * string, which sits inside a Java string.
     */
    private static final String JDBC = "{\"jdbc\": {\"driver\": \"org.apache.calcite.jdbc.Driver\", \"username\": \"u\", \"password\": \"p\", "
            + "\"url\": \"jdbc:calcite:model=inline:{\\\"version\\\":\\\"1.0\\\",\\\"defaultSchema\\\":\\\"S\\\",\\\"schemas\\\":[{\\\"name\\\":\\\"S\\\","
            + "\\\"tables\\\":[{\\\"name\\\":\\\"T\\\",\\\"type\\\":\\\"view\\\",\\\"sql\\\":\\\"select * from (values (1, 'a')) as v(ID, NAME)\\\"}]}]}\"}}";

    /**
     * Loads only the platform plugin, which send looks up again by class to collect its REST
     * handlers.
     */
    @Override
    protected Collection<Class<? extends Plugin>> getPlugins() {
        return List.of(SirenPlatformPlugin.class);
    }

    @Override
    protected Settings nodeSettings() {
        // Keeps the inherited node settings and adds the connector.jdbc attribute, the same
        // attribute the search transport test gives the node it forwards searches to.
        return Settings.builder().put(super.nodeSettings()).put("node.attr.connector.jdbc", true).build();
    }

    /** Dispatches through the routes that the entry plug-in registers. */
    private RestResponse send(RestRequest.Method method, String path, String body) throws Exception {
        ClusterService clusterService = getInstanceFromNode(ClusterService.class);
        // A fresh controller is built on each call, with no circuit breaker limits and a no-op
        // tracer, so handlers registered by one call do not carry over to the next.
        RestController controller = new RestController(null, getInstanceFromNode(NodeClient.class), new NoneCircuitBreakerService(),
                new UsageService(), Tracer.NOOP);
        // findFirst().get() throws if the plugin is not loaded; the final predicate answers true
        // for every argument it is given, and each returned handler is registered on the new
        // controller.
        getInstanceFromNode(PluginsService.class).filterPlugins(SirenPlatformPlugin.class).findFirst().get()
                .getRestHandlers(clusterService.getSettings(), getInstanceFromNode(NamedWriteableRegistry.class), controller,
                        clusterService.getClusterSettings(), IndexScopedSettings.DEFAULT_SCOPED_SETTINGS, new SettingsFilter(List.of()),
                        getInstanceFromNode(IndexNameExpressionResolver.class), () -> clusterService.state().nodes(), f -> true)
                .forEach(controller::registerHandler);
        // A null body becomes null content, which is what the GET driver listing sends.
        FakeRestRequest request = new FakeRestRequest.Builder(getInstanceFromNode(NamedXContentRegistry.class)).withMethod(method)
                .withPath(path).withParams(new HashMap<>()).withContent(body == null ? null : new BytesArray(body), XContentType.JSON).build();
        FakeRestChannel channel = new FakeRestChannel(request, true, 1);
        ThreadContext threadContext = getInstanceFromNode(ThreadPool.class).getThreadContext();
        // Dispatch runs inside a stashed thread context, and closing the try block restores the
        // test thread's previous context.
        try (var ignored = threadContext.stashContext()) {
            controller.dispatchRequest(request, channel, threadContext);
        }
        // A handler may answer after dispatchRequest returns, so the helper polls until the
        // channel holds a response.
        assertBusy(() -> assertNotNull(channel.capturedResponse()));
        return channel.capturedResponse();
    }

    public void testTheNodeListsItsJdbcDrivers() throws Exception {
        RestResponse response = send(RestRequest.Method.GET, "/_siren/connector/datasource/_drivers", null);
        assertEquals(RestStatus.OK, response.status());
        // The drivers sit under nodes.<local node id>, so the path is built from this node's id;
        // the assertion message prints the keys found if the Calcite driver is absent.
        Map<String, Object> drivers = ObjectPath.eval("nodes." + getInstanceFromNode(ClusterService.class).localNode().getId(),
                XContentHelper.convertToMap(response.content(), false, XContentType.JSON).v2());
        assertTrue(drivers.keySet().toString(), drivers.containsKey("org.apache.calcite.jdbc.Driver"));
    }

    public void testTransformsAreSuggestedForTheColumnsOfADatasourceQueryButNotForAnUnknownOne() throws Exception {
        // The datasource db must be stored before the REST route can read it.
        client().execute(DatasourcePutAction.INSTANCE, new DatasourcePutRequest("db", new BytesArray(JDBC), XContentType.JSON)).get();
        String query = "{\"query\": \"select * from S.T\"}";
        RestResponse response = send(RestRequest.Method.POST, "/_siren/connector/datasource/db/_transforms", query);
        assertEquals(response.content().utf8ToString(), RestStatus.OK, response.status());
        List<Map<String, Object>> transforms = ObjectPath.eval("transforms",
                XContentHelper.convertToMap(response.content(), false, XContentType.JSON).v2());
        // Each suggested transform carries an output name, and the expected order ID then NAME
        // follows the column order of the view in the model.
        assertEquals(List.of("ID", "NAME"), transforms.stream().map(t -> t.get("output")).toList());
        // An unknown datasource is answered 404, with the body saying it was not found, by both routes that read one.
        for (String route : List.of("_transforms", "_sample")) {
            // No datasource named none is ever stored, so both routes must look it up and fail.
            response = send(RestRequest.Method.POST, "/_siren/connector/datasource/none/" + route, query);
            assertEquals(route, RestStatus.NOT_FOUND, response.status());
            assertThat(response.content().utf8ToString(), containsString("\"found\":false"));
        }
    }

    public void testABodyWithoutAQueryIsRefusedAsMissing() throws Exception {
        client().execute(DatasourcePutAction.INSTANCE, new DatasourcePutRequest("db", new BytesArray(JDBC), XContentType.JSON)).get();
        // The body is valid JSON but has no query field, so the route answers 400 with a message
        // that names the missing field.
        RestResponse response = send(RestRequest.Method.POST, "/_siren/connector/datasource/db/_transforms", "{}");
        assertEquals(RestStatus.BAD_REQUEST, response.status());
        assertThat(response.content().utf8ToString(), containsString("[query] is missing."));
    }

    public void testFieldCapsOfAVirtualIndexComeFromItsDatasource() throws Exception {
        // The node's own published transport address is the seed, so the remote cluster alias self
        // connects back to this same node.
        String seed = getInstanceFromNode(TransportService.class).boundAddress().publishAddress().toString();
        clusterAdmin().prepareUpdateSettings().setPersistentSettings(Settings.builder().put("cluster.remote.self.seeds", seed)).get();
        try {
            // Indexing a string field with a dynamic mapping gives name a text type with a keyword
            // subfield, which is why the assertions expect name and name.keyword.
            client().prepareIndex("docs").setId("1").setSource("name", "alpha").setRefreshPolicy("true").get();
            client().execute(DatasourcePutAction.INSTANCE, new DatasourcePutRequest("remote",
                    new BytesArray("{\"elastic\": {\"alias\": \"self\"}}"), XContentType.JSON)).get();
            client().execute(IndexPutAction.INSTANCE, new IndexPutRequest("vdocs",
                    new BytesArray("{\"datasource\": \"remote\", \"resource\": \"docs\"}"), XContentType.JSON)).get();
            // The pattern name* matches name and name.keyword, so the expected key set is exactly
            // those two.
            FieldCapabilitiesResponse response = client().prepareFieldCaps("vdocs").setFields("name*").get();
            // The datasource's index answers, named under the remote cluster's alias.
            assertArrayEquals(new String[] { "self:docs" }, response.getIndices());
            assertEquals(Set.of("name", "name.keyword"), response.get().keySet());
            // Only the keyword subfield is checked for aggregatability, since a text field is not
            // aggregatable by default.
            assertTrue(response.getField("name.keyword").get("keyword").isAggregatable());
        } finally {
            // putNull removes the persistent seed, even when an assertion above has failed.
            clusterAdmin().prepareUpdateSettings().setPersistentSettings(Settings.builder().putNull("cluster.remote.self.seeds")).get();
        }
    }
}
