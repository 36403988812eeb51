/*
 * Runs connector features end to end on one node carrying the platform plug-in: datasources,
 * virtual indices, ingestion jobs and their logs, password encryption, get and multi-get routing,
 * mappings, scrolls and executor pools. setUp registers the plug-in's REST handlers on a private
 * RestController. call() builds fake REST requests, dispatches them to that controller, waits for
 * the answer and parses it, so no HTTP layer is involved. Tests on remote data make the node its
 * own remote cluster, named self, and clear that setting in a finally block. tearDown waits until
 * no ingestion job is left before the indices are wiped.
 */
package io.siren.federate.connector;

import io.siren.federate.connector.jdbc.AesCrypto;
import io.siren.federate.connector.action.index.put.IndexPutRequest;
import io.siren.federate.connector.action.index.put.IndexPutResponse;
import io.siren.federate.connector.client.AuthClient;
import io.siren.federate.connector.datasource.DataSourceStore;
import io.siren.federate.connector.job.JobService;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.job.JobType;
import io.siren.federate.connector.remote.QueryService;
import io.siren.federate.connector.virtualindex.ClusterMetadata;
import io.siren.federate.connector.virtualindex.VirtualIndexService;
import io.siren.federate.core.SirenPlatformPlugin;
import io.siren.federate.core.nodes.FederateNodes;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.elasticsearch.action.RoutingMissingException;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.get.MultiGetRequest;
import org.elasticsearch.action.get.MultiGetResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.PlainActionFuture;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.cluster.ClusterChangedEvent;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.metadata.MetadataCreateIndexService;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.settings.IndexScopedSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.settings.SettingsFilter;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.core.CheckedRunnable;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.index.IndexNotFoundException;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.indices.breaker.NoneCircuitBreakerService;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.plugins.PluginsService;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.telemetry.tracing.Tracer;
import org.elasticsearch.test.ESSingleNodeTestCase;
import org.elasticsearch.test.rest.FakeRestChannel;
import org.elasticsearch.test.rest.FakeRestRequest;
import org.elasticsearch.threadpool.ExecutorBuilder;
import org.elasticsearch.threadpool.TestThreadPool;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;
import org.elasticsearch.usage.UsageService;
import org.elasticsearch.xcontent.XContentType;

import static org.elasticsearch.rest.RestRequest.Method.DELETE;
import static org.elasticsearch.rest.RestRequest.Method.GET;
import static org.elasticsearch.rest.RestRequest.Method.POST;
import static org.elasticsearch.rest.RestRequest.Method.PUT;
import static org.elasticsearch.test.hamcrest.ElasticsearchAssertions.assertResponse;

/**
 * One test per connector job, through the REST handlers of the entry plug-in that embeds the connector.
 * The JDBC datasource is Calcite's own driver over an inline model.
 */
public class ConnectorNodeTests extends ESSingleNodeTestCase {

    /**
     * Base path of the datasource endpoints; tests append an id or an id with an operation such as
     * db/_validate.
     */
    private static final String DS = "/_siren/connector/datasource/";
    /**
     * Datasource body using Calcite's driver with an inline model: default schema S holds a view T
     * with columns ID and NAME and rows (1, 'a') and (2, 'b'). Tests derive variants with
     * String.replace on the quoted username or password literal, so each of those literals must
     * appear only once in the string.
     */
    private static final String JDBC = "{\"jdbc\": {\"driver\": \"org.apache.calcite.jdbc.Driver\", \"username\": \"u\", \"password\": \"secret\", "
            + "\"url\": \"jdbc:calcite:model=inline:{\\\"version\\\":\\\"1.0\\\",\\\"defaultSchema\\\":\\\"S\\\",\\\"schemas\\\":[{\\\"name\\\":\\\"S\\\","
            + "\\\"tables\\\":[{\\\"name\\\":\\\"T\\\",\\\"type\\\":\\\"view\\\",\\\"sql\\\":\\\"select * from (values (1, 'a'), (2, 'b')) as v(ID, NAME)\\\"}]}]}\"}}";

    /**
     * Controller built in setUp that holds only the plug-in's handlers; every call() dispatches to
     * it.
     */
    private RestController controller;

    @Override
    protected Collection<Class<? extends Plugin>> getPlugins() {
        return List.of(SirenPlatformPlugin.class);
    }

    @Override
    protected Settings nodeSettings() {
        // Sets the node attribute connector.jdbc and names the job logs index job-logs, which the
        // ingestion test later searches.
        return Settings.builder().put(super.nodeSettings())
                .put("node.attr.connector.jdbc", true).put("siren.connector.joblogs.index", "job-logs").build();
    }

    @Override
    protected boolean enableWarningsCheck() {
        // Warning headers in responses do not fail the tests.
        return false;
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
        ClusterService clusterService = getInstanceFromNode(ClusterService.class);
        // A fresh controller rather than the node's own, so only the handlers registered below can
        // answer a dispatched request.
        controller = new RestController(null, getInstanceFromNode(NodeClient.class), new NoneCircuitBreakerService(), new UsageService(), Tracer.NOOP);
        // The plug-in instance the node actually loaded, so its handlers use the node's live
        // services.
        SirenPlatformPlugin plugin = getInstanceFromNode(PluginsService.class).filterPlugins(SirenPlatformPlugin.class).findFirst().get();
        // Asks the plug-in for its REST handlers with the node's settings, registries and node
        // supplier, and registers each on the controller; the last predicate accepts everything.
        plugin.getRestHandlers(clusterService.getSettings(), getInstanceFromNode(NamedWriteableRegistry.class), controller,
                clusterService.getClusterSettings(), IndexScopedSettings.DEFAULT_SCOPED_SETTINGS, new SettingsFilter(List.of()),
                getInstanceFromNode(IndexNameExpressionResolver.class), () -> clusterService.state().nodes(), f -> true)
                .forEach(controller::registerHandler);
    }

    @Override
    public void tearDown() throws Exception {
        // a job shows its final state before it has written its final log and left the job service; wiping the indices
        // under that write would leave the job running when the node stops
        JobService jobService = getInstanceFromNode(JobService.class);
        assertBusy(() -> assertTrue(jobService.listJobs(JobType.INGESTION).isEmpty()), 30, TimeUnit.SECONDS);
        super.tearDown();
    }

    /**
     * Dispatches one REST call and returns the JSON body as a map after asserting the status. The
     * body text is the assertion message, so a wrong status shows the server's error.
     */
    private Map<String, Object> call(RestRequest.Method method, String path, String body, int status) throws Exception {
        Map<String, String> params = new HashMap<>();
        // FakeRestRequest takes parameters as a map, so the query string is split off by hand.
        // Example: "_resource_metadata?catalog=&schema=&resource=docs" gives catalog and schema
        // mapped to empty strings and resource mapped to docs.
        String[] pathAndQuery = path.split("\\?");
        if (pathAndQuery.length > 1) {
            for (String pair : pathAndQuery[1].split("&")) {
                // The key is the text before the first '='. The value is everything after it,
                // because split with limit 2 keeps any later '='. A pair without '=' maps to an
                // empty string.
                params.put(pair.split("=")[0], pair.contains("=") ? pair.split("=", 2)[1] : "");
            }
        }
        FakeRestRequest.Builder builder = new FakeRestRequest.Builder(xContentRegistry()).withMethod(method).withPath(pathAndQuery[0])
                .withParams(params);
        if (body != null) {
            // Content is attached only when a body is given, and it is always declared as JSON.
            builder.withContent(new BytesArray(body), XContentType.JSON);
        }
        FakeRestRequest request = builder.build();
        FakeRestChannel channel = new FakeRestChannel(request, true, 1);
        var threadContext = getInstanceFromNode(ThreadPool.class).getThreadContext();
        // Dispatches under a stashed thread context, so headers set while handling do not stay in
        // the test thread's context; closing restores it.
        try (var ignored = threadContext.stashContext()) {
            controller.dispatchRequest(request, channel, threadContext);
        }
        // Handlers may answer later on other threads, so the captured response is polled for up to
        // 30 seconds.
        assertBusy(() -> assertNotNull(channel.capturedResponse()), 30, TimeUnit.SECONDS);
        RestResponse response = channel.capturedResponse();
        assertEquals(response.content().utf8ToString(), status, response.status().getStatus());
        // Parses the body without keeping key order; every answer checked here is expected to be
        // JSON.
        return XContentHelper.convertToMap(response.content(), false, XContentType.JSON).v2();
    }

    public void testDatasourceIsStoredWithItsPasswordEncryptedListedAndDeleted() throws Exception {
        // The first put on an id creates it and answers 201; a later put on the same id updates it
        // and answers 200.
        call(PUT, DS + "db", JDBC, 201);
        // Reads the stored document straight from the datasources index, bypassing the handlers,
        // to see what was persisted.
        Map<?, ?> stored = client().prepareGet(".siren-federate-datasources", "db").get().getSource();
        assertNotEquals("secret", ((Map<?, ?>) stored.get("jdbc")).get("password"));
        // an update with an empty password keeps the stored one
        call(PUT, DS + "db", JDBC.replace("\"secret\"", "\"\""), 200);
        stored = client().prepareGet(".siren-federate-datasources", "db").get().getSource();
        // Decrypts with the value the secret key setting has for empty settings, that is, its
        // default.
        assertEquals("secret", AesCrypto.decrypt((String) ((Map<?, ?>) stored.get("jdbc")).get("password"), ConnectorSettings.secretKeySetting.get(Settings.EMPTY)));
        assertEquals("u", ((Map<?, ?>) ((Map<?, ?>) call(GET, DS + "db", null, 200).get("_source")).get("jdbc")).get("username"));
        // Total hits is 1 because db is the only datasource at this point.
        assertEquals(1, ((Map<?, ?>) ((Map<?, ?>) call(GET, DS + "_search", null, 200).get("hits")).get("total")).get("value"));
        // Listing without an id returns the supported datasource types, in this order.
        assertEquals(List.of("jdbc", "federate", "elastic"), call(GET, "/_siren/connector/datasource", null, 200).get("types"));
        call(DELETE, DS + "db", null, 200);
        // After the delete, getting the same id answers 404.
        call(GET, DS + "db", null, 404);
    }

    public void testDatasourcesAreListedInTheRequestedOrder() throws Exception {
        for (String id : List.of("a", "b", "c")) {
            // Each datasource gets its own id as username, so a, b and c have usernames a, b and
            // c.
            call(PUT, DS + id, JDBC.replace("\"u\"", "\"" + id + "\""), 201);
        }
        // Sorts by the keyword subfield of username, descending. The expected c, b, a is the
        // reverse of insertion order, so the order can only come from the sort.
        List<?> hits = (List<?>) ((Map<?, ?>) call(GET, DS + "_search?sort_field=jdbc.username.keyword&sort_order=desc", null, 200)
                .get("hits")).get("hits");
        assertEquals(List.of("c", "b", "a"), hits.stream().map(hit -> ((Map<?, ?>) hit).get("_id")).toList());
    }

    public void testJdbcDatasourceIsValidatedBrowsedAndSampled() throws Exception {
        call(PUT, DS + "db", JDBC, 201);
        // Validation connects through the driver and reports valid true.
        assertEquals(true, call(POST, DS + "db/_validate", null, 200).get("valid"));
        // Browsing schema S, resource T gives the view's column names in declaration order.
        assertEquals(List.of("ID", "NAME"), call(POST, DS + "db/_resource_metadata?schema=S&resource=T", null, 200).get("columns"));
        // Sampling the view returns both rows, with ID as an integer and NAME as a string.
        assertEquals(List.of(Map.of("ID", 1, "NAME", "a"), Map.of("ID", 2, "NAME", "b")),
                call(POST, DS + "db/_sample", "{\"query\": \"select * from S.T\"}", 200).get("results"));
    }

    public void testVirtualIndexOnAnElasticDatasourceIsSearched() throws Exception {
        // This node's transport publish address becomes the seed of remote cluster self, so the
        // node reaches itself as a remote.
        String seed = getInstanceFromNode(TransportService.class).boundAddress().publishAddress().toString();
        clusterAdmin().prepareUpdateSettings().setPersistentSettings(Settings.builder().put("cluster.remote.self.seeds", seed)).get();
        try {
            client().prepareIndex("docs").setId("1").setSource("name", "alpha").setRefreshPolicy("true").get();
            client().prepareIndex("docs").setId("2").setSource("name", "beta").setRefreshPolicy("true").get();
            // An elastic datasource that points at the remote cluster alias self.
            call(PUT, DS + "remote", "{\"elastic\": {\"alias\": \"self\"}}", 201);
            // The virtual index vdocs maps onto index docs of that datasource.
            call(PUT, "/_siren/connector/index/vdocs", "{\"datasource\": \"remote\", \"resource\": \"docs\"}", 201);
            assertEquals("remote", ((Map<?, ?>) call(GET, "/_siren/connector/index/vdocs", null, 200).get("_source")).get("datasource"));

            // Runs a plain search on the virtual index; only document 2 has the term beta in name.
            assertResponse(client().prepareSearch("vdocs").setQuery(QueryBuilders.termQuery("name", "beta")), response -> {
                assertEquals(1, response.getHits().getTotalHits().value);
                assertEquals("2", response.getHits().getAt(0).getId());
            });
            call(DELETE, "/_siren/connector/index/vdocs", null, 200);
        } finally {
            // Removes the seed in finally, so later tests start without the self remote even after
            // a failed assertion.
            clusterAdmin().prepareUpdateSettings().setPersistentSettings(Settings.builder().putNull("cluster.remote.self.seeds")).get();
        }
    }

    public void testIngestionRunsAsAJobAndIsLogged() throws Exception {
        call(PUT, DS + "db", JDBC, 201);
        // pk_field ID makes each row's ID the document id in target, so row (2, 'b') becomes
        // document 2.
        call(PUT, "/_siren/connector/ingestion/ing", "{\"ingest\": {\"datasource\": \"db\", \"query\": \"select * from S.T\", "
                + "\"target\": \"target\", \"pk_field\": \"ID\"}}", 201);
        // Running answers with the ingestion id as the job id.
        assertEquals("ing", call(POST, "/_siren/connector/ingestion/ing/_run", null, 200).get("jobId"));
        // The job runs in the background, so its state is polled until it reads successful.
        assertBusy(() -> assertEquals("successful",
                ((Map<?, ?>) call(GET, "/_siren/connector/jobs/ingestion/ing", null, 200).get("job")).get("state")));
        assertEquals("b", client().prepareGet("target", "2").get().getSource().get("NAME"));
        // the job turns refresh off while it writes, and gives the index its own settings back once done
        assertNull(client().admin().indices().prepareGetSettings("target").get().getSetting("target", "index.refresh_interval"));
        // The job history becomes searchable only once it has been indexed, so the search by type
        // is polled until it holds ing.
        assertBusy(() -> assertTrue(((List<?>) ((Map<?, ?>) call(GET, "/_siren/connector/jobs/_search?type=ingestion", null, 200).get("hits"))
                .get("hits")).stream().anyMatch(hit -> "ing".equals(((Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) hit).get("_source")).get("ingestion")).get("id")))));
        // the logs go to the index that the node settings name
        assertResponse(client().prepareSearch("job-logs").setSize(0), response -> assertTrue(response.getHits().getTotalHits().value > 0));
    }

    public void testAFailedBulkStopsAReplaceIngestionAndLeavesItsTargetAsItWas() throws Exception {
        call(PUT, DS + "db", JDBC, 201);
        // The body is left open so each put can append fields before closing both objects;
        // batch_size 1 sends each row in its own bulk.
        String ingest = "{\"ingest\": {\"datasource\": \"db\", \"query\": \"select * from S.T\", \"target\": \"rep\", "
                + "\"pk_field\": \"ID\", \"strategy\": \"replace\", \"batch_size\": 1";
        call(PUT, "/_siren/connector/ingestion/rep", ingest + "}}", 201);
        // The first run, with dynamic mapping, fills rep with both rows.
        call(POST, "/_siren/connector/ingestion/rep/_run", null, 200);
        assertBusy(() -> assertEquals("successful",
                ((Map<?, ?>) call(GET, "/_siren/connector/jobs/ingestion/rep", null, 200).get("job")).get("state")));
        // Waits for the first job to leave the job service before the second run starts.
        assertBusy(() -> assertTrue(getInstanceFromNode(JobService.class).listJobs(JobType.INGESTION).isEmpty()));
        // NAME does not fit the mapping, so every bulk of the second run fails
        call(PUT, "/_siren/connector/ingestion/rep", ingest + ", \"mapping\": {\"properties\": {\"NAME\": {\"type\": \"integer\"}}}}}", 200);
        call(POST, "/_siren/connector/ingestion/rep/_run", null, 200);
        // The second run ends in state error.
        assertBusy(() -> assertEquals("error",
                ((Map<?, ?>) call(GET, "/_siren/connector/jobs/ingestion/rep", null, 200).get("job")).get("state")));
        // Document 2 still has NAME b from the first run, so the failed replace left rep as it
        // was.
        assertEquals("b", client().prepareGet("rep", "2").get().getSource().get("NAME"));
    }

    public void testIngestionRunsOnItsSchedule() throws Exception {
        call(PUT, DS + "db", JDBC, 201);
        // fires once, three seconds from now
        java.time.LocalTime at = java.time.LocalTime.now().plusSeconds(3);
        // Builds a cron of second and minute followed by "* * * ?". Example: at 10:15:58 the time
        // three seconds on is 10:16:01, which gives "1 16 * * * ?". enable_scheduler turns the
        // schedule on.
        call(PUT, "/_siren/connector/ingestion/cron", "{\"ingest\": {\"datasource\": \"db\", \"query\": \"select * from S.T\", "
                + "\"target\": \"cron\", \"pk_field\": \"ID\", \"schedule\": \"" + at.getSecond() + " " + at.getMinute()
                + " * * * ?\", \"enable_scheduler\": true}}", 201);
        // the run ends (and logs its final status) before the test wipes the indices
        assertBusy(() -> assertEquals("successful",
                ((Map<?, ?>) call(GET, "/_siren/connector/jobs/ingestion/cron", null, 200).get("job")).get("state")), 30, TimeUnit.SECONDS);
        // Removes the ingestion once its scheduled run has succeeded.
        call(DELETE, "/_siren/connector/ingestion/cron", null, 200);
    }

    public void testAbortOfAFinishedJobReportsItsFinalStateAndAnUnknownJobIsNotFound() throws Exception {
        call(PUT, DS + "db", JDBC, 201);
        call(PUT, "/_siren/connector/ingestion/done", "{\"ingest\": {\"datasource\": \"db\", \"query\": \"select * from S.T\", "
                + "\"target\": \"done\", \"pk_field\": \"ID\"}}", 201);
        call(POST, "/_siren/connector/ingestion/done/_run", null, 200);
        assertBusy(() -> assertEquals("successful",
                ((Map<?, ?>) call(GET, "/_siren/connector/jobs/ingestion/done", null, 200).get("job")).get("state")));
        // Aborting a job that has already finished answers 200 with its final state unchanged.
        assertEquals("successful", ((Map<?, ?>) call(POST, "/_siren/connector/jobs/ingestion/done/_abort", null, 200).get("job")).get("state"));
        // An unknown job answers 404, and the body has no job field.
        assertNull(call(POST, "/_siren/connector/jobs/ingestion/none/_abort", null, 404).get("job"));
    }

    public void testIngestionWithoutDatasourceAndTargetIsRefused() throws Exception {
        // Both missing fields are reported in one message, numbered in this order; a query alone
        // is refused with 400.
        assertEquals("Validation Failed: 1: [ingest.datasource] is missing.;2: [ingest.target] is missing.;",
                ((Map<?, ?>) call(PUT, "/_siren/connector/ingestion/nods", "{\"ingest\": {\"query\": \"SELECT 1\"}}", 400).get("error")).get("reason"));
    }

    public void testIngestionPasswordIsStoredEncryptedAndEncryptedOnce() throws Exception {
        // Stores an ingestion whose ds_credentials hold a username and password; the datasource db
        // does not exist in this test, and the put still succeeds.
        call(PUT, "/_siren/connector/ingestion/cred", "{\"ingest\": {\"datasource\": \"db\", \"target\": \"t\", "
                + "\"ds_credentials\": {\"username\": \"u\", \"password\": \"p\"}}}", 201);
        // an update that sets other credentials keeps the stored password as it was, encrypted once
        call(PUT, "/_siren/connector/ingestion/cred", "{\"ingest\": {\"datasource\": \"db\", \"target\": \"t\", "
                + "\"ds_credentials\": {\"username\": \"u\"}, \"es_credentials\": {\"username\": \"e\", \"password\": \"q\"}}}", 200);
        // Writes an ingestion straight into the ingestions index with a plain es password,
        // bypassing the handlers and the encryption they apply.
        client().prepareIndex(ConnectorSettings.ingestionsIndexName).setId("plain").setRefreshPolicy("true").setSource(
                Map.of("ingest", Map.of("datasource", "db", "target", "t", "es_credentials", Map.of("username", "u", "password", "q")))).get();
        // The first _encrypt rewrites the plain password and reports updated true.
        assertEquals(true, call(POST, "/_siren/connector/ingestion/plain/_encrypt", null, 200).get("updated"));
        // The second call finds the password already encrypted and reports false, so it leaves it
        // as it is.
        assertEquals(false, call(POST, "/_siren/connector/ingestion/plain/_encrypt", null, 200).get("updated"));
        // Each row gives the ingestion id, the credentials field and the expected plain password:
        // cred must still hold p after an update that omitted it, and plain must hold q after
        // _encrypt.
        for (String[] stored : new String[][] {{"cred", "ds_credentials", "p"}, {"plain", "es_credentials", "q"}}) {
            Map<?, ?> ingest = (Map<?, ?>) client().prepareGet(ConnectorSettings.ingestionsIndexName, stored[0]).get().getSource().get("ingest");
            String password = (String) ((Map<?, ?>) ingest.get(stored[1])).get("password");
            assertTrue(password, AesCrypto.isEncrypted(password));
            // A single decryption gives back the plain value, so the password was encrypted
            // exactly once.
            assertEquals(stored[2], AesCrypto.decrypt(password, ConnectorSettings.secretKeySetting.get(Settings.EMPTY)));
        }
    }

    public void testRunOfAnUnknownIngestionIsNotFound() throws Exception {
        // Running an ingestion that was never stored answers 404.
        call(POST, "/_siren/connector/ingestion/none/_run", null, 404);
    }

    public void testVirtualIndexDocumentsAreGotByTheirKeyAlongsideRegularOnes() throws Exception {
        String seed = getInstanceFromNode(TransportService.class).boundAddress().publishAddress().toString();
        clusterAdmin().prepareUpdateSettings().setPersistentSettings(Settings.builder().put("cluster.remote.self.seeds", seed)).get();
        try {
            // Each document's id equals its code value, so a lookup by code and a lookup by id
            // find the same document.
            client().prepareIndex("keyed").setId("a1").setSource("code", "a1", "name", "alpha").setRefreshPolicy("true").get();
            client().prepareIndex("keyed").setId("b2").setSource("code", "b2", "name", "beta").setRefreshPolicy("true").get();
            // An index whose mapping requires routing; no document is put in it, and an item that
            // gives no routing must fail.
            client().admin().indices().prepareCreate("routed").setMapping("{\"_routing\": {\"required\": true}}").get();
            call(PUT, DS + "remote", "{\"elastic\": {\"alias\": \"self\"}}", 201);
            // key code makes gets on vkeyed look documents up by their code field.
            call(PUT, "/_siren/connector/index/vkeyed", "{\"datasource\": \"remote\", \"resource\": \"keyed\", \"key\": \"code\"}", 201);

            // the host's get and multi-get actions are routed to the connector's
            GetResponse get = client().get(new GetRequest("vkeyed", "b2")).get();
            assertTrue(get.isExists());
            assertEquals("beta", get.getSourceAsMap().get("name"));
            // No document has code zz, so the get answers not found instead of failing.
            assertFalse(client().get(new GetRequest("vkeyed", "zz")).get().isExists());

            // items come back in request order; a regular item that lacks its required routing fails alone
            MultiGetResponse mget = client().multiGet(
                    new MultiGetRequest().add("vkeyed", "a1").add("keyed", "b2").add("routed", "1").add("vkeyed", "zz")).get();
            assertEquals("alpha", mget.getResponses()[0].getResponse().getSourceAsMap().get("name"));
            assertEquals("beta", mget.getResponses()[1].getResponse().getSourceAsMap().get("name"));
            // The item on routed carries its own failure, while items 0, 1 and 3 still answer.
            assertTrue(mget.getResponses()[2].getFailure().getFailure() instanceof RoutingMissingException);
            // A key with no match in a virtual index gives a not-found response, not a failure.
            assertFalse(mget.getResponses()[3].getResponse().isExists());
            call(DELETE, "/_siren/connector/index/vkeyed", null, 200);
        } finally {
            clusterAdmin().prepareUpdateSettings().setPersistentSettings(Settings.builder().putNull("cluster.remote.self.seeds")).get();
        }
    }

    public void testVirtualIndexItemsWhoseKeysDifferInCaseGetTheirOwnDocuments() throws Exception {
        // Two documents whose codes differ only in case.
        client().prepareIndex("cased").setId("A1").setSource("code", "A1", "name", "upper").setRefreshPolicy("true").get();
        client().prepareIndex("cased").setId("a1").setSource("code", "a1", "name", "lower").setRefreshPolicy("true").get();
        withSelfAsRemote(() -> {
            call(PUT, "/_siren/connector/index/vcased", "{\"datasource\": \"remote\", \"resource\": \"cased\", \"key\": \"code\"}", 201);
            // The lower-case key is asked first; each item must get the document with exactly its
            // own key.
            MultiGetResponse mget = client().multiGet(new MultiGetRequest().add("vcased", "a1").add("vcased", "A1")).get();
            assertEquals("lower", mget.getResponses()[0].getResponse().getSourceAsMap().get("name"));
            assertEquals("upper", mget.getResponses()[1].getResponse().getSourceAsMap().get("name"));
            call(DELETE, "/_siren/connector/index/vcased", null, 200);
        });
    }

    public void testAMultiGetItemOnAMissingIndexFailsAlone() throws Exception {
        client().prepareIndex("present").setId("1").setSource("name", "here").setRefreshPolicy("true").get();
        // The item on the index that does not exist fails alone with IndexNotFoundException, while
        // the item on present still answers.
        MultiGetResponse mget = client().multiGet(new MultiGetRequest().add("present", "1").add("missing", "1")).get();
        assertEquals("here", mget.getResponses()[0].getResponse().getSourceAsMap().get("name"));
        assertTrue(mget.getResponses()[1].getFailure().getFailure() instanceof IndexNotFoundException);
    }

    /** Registers this node as the remote cluster "self" and puts the elastic datasource "remote" on it. */
    private void withSelfAsRemote(CheckedRunnable<Exception> body) throws Exception {
        // Seeds remote cluster self with this node's own transport address before the datasource
        // is put.
        String seed = getInstanceFromNode(TransportService.class).boundAddress().publishAddress().toString();
        clusterAdmin().prepareUpdateSettings().setPersistentSettings(Settings.builder().put("cluster.remote.self.seeds", seed)).get();
        try {
            call(PUT, DS + "remote", "{\"elastic\": {\"alias\": \"self\"}}", 201);
            body.run();
        } finally {
            // Always clears the seed, even when the body throws.
            clusterAdmin().prepareUpdateSettings().setPersistentSettings(Settings.builder().putNull("cluster.remote.self.seeds")).get();
        }
    }

    public void testResourceMetadataOfARemoteIndexListsIdOnce() throws Exception {
        client().prepareIndex("docs").setId("1").setSource("name", "alpha").setRefreshPolicy("true").get();
        withSelfAsRemote(() -> {
            // Catalog and schema are sent as empty parameters; only resource names the index.
            List<?> columns = (List<?>) call(POST, DS + "remote/_resource_metadata?catalog=&schema=&resource=docs", null, 200).get("columns");
            // _id comes first and appears once, alongside the index's own field name.
            assertEquals("_id", columns.get(0));
            assertEquals(1, columns.stream().filter("_id"::equals).count());
            assertTrue(columns.contains("name"));
        });
    }

    public void testSearchWithoutAQueryOnAVirtualIndexMatchesAll() throws Exception {
        client().prepareIndex("docs").setId("1").setSource("name", "alpha").setRefreshPolicy("true").get();
        client().prepareIndex("docs").setId("2").setSource("name", "beta").setRefreshPolicy("true").get();
        withSelfAsRemote(() -> {
            call(PUT, "/_siren/connector/index/vdocs", "{\"datasource\": \"remote\", \"resource\": \"docs\"}", 201);
            // A source with no query must match every document, here both.
            assertResponse(client().search(new SearchRequest("vdocs").source(new SearchSourceBuilder())),
                    response -> assertEquals(2, response.getHits().getTotalHits().value));
            call(DELETE, "/_siren/connector/index/vdocs", null, 200);
        });
    }

    public void testVirtualIndicesSurviveARestartOfTheirService() throws Exception {
        call(PUT, DS + "db", JDBC, 201);
        // A virtual index over table T of datasource db, stored before the second service exists.
        call(PUT, "/_siren/connector/index/first", "{\"datasource\": \"db\", \"resource\": \"T\"}", 201);
        // a restarted node has a new service: it loads the stored virtual indices, and republishes them, before a put
        ClusterService clusterService = getInstanceFromNode(ClusterService.class);
        // A second service built from the node's own components, as a restarted node would build
        // it, with nothing loaded yet.
        VirtualIndexService restarted = new VirtualIndexService(clusterService.getSettings(), getInstanceFromNode(DataSourceStore.class),
                getInstanceFromNode(AuthClient.class), client(), clusterService, getInstanceFromNode(ThreadPool.class),
                getInstanceFromNode(QueryService.class));
        restarted.start();
        try {
            // Keeps the current metadata instance; the check below compares identity, so the test
            // passes only once a new object has been published.
            ClusterMetadata before = FederateNodes.getConnectorIndicesMetadata(clusterService.state());
            // The event carries the same state as old and new, so nothing has changed; the service
            // must still load and republish the stored indices on it.
            restarted.clusterChanged(new ClusterChangedEvent("restart", clusterService.state(), clusterService.state()));
            // Publishing goes through a cluster state update, so the new metadata is polled for.
            assertBusy(() -> assertNotSame(before, FederateNodes.getConnectorIndicesMetadata(clusterService.state())));
            PlainActionFuture<IndexPutResponse> put = new PlainActionFuture<>();
            // Puts second through the restarted service with the node's create-index service; the
            // future completes when the put is done.
            restarted.createIndex(getInstanceFromNode(MetadataCreateIndexService.class), new IndexPutRequest("second",
                    new BytesArray("{\"datasource\": \"db\", \"resource\": \"T\"}"), XContentType.JSON), put);
            // get rethrows any failure of the put.
            put.get();
            // Both indices must be listed, so the put on the restarted service kept first, which
            // was loaded from storage.
            assertEquals(Set.of("first", "second"), FederateNodes.getConnectorIndicesMetadata(clusterService.state()).getVirtualIndices().keySet());
        } finally {
            // Closes the extra service even when an assertion fails.
            restarted.close();
        }
        // Deletes both virtual indices through the node's own handlers afterwards.
        call(DELETE, "/_siren/connector/index/first", null, 200);
        call(DELETE, "/_siren/connector/index/second", null, 200);
    }

    public void testConnectorPoolsExistWithTheConnectorOffAndFollowTheirSettings() {
        // Connector disabled, with query pool size 3, jobs pool size 2 and jobs queue 7.
        Settings settings = Settings.builder().put("siren.connector.enabled", false).put("siren.connector.pool.size", 3)
                .put("siren.connector.jobs.pool.size", 2).put("siren.connector.jobs.pool.queue", 7).build();
        // A thread pool built only from the executor builders the connector plug-in returns for
        // these settings.
        ThreadPool threadPool = new TestThreadPool(getTestName(),
                new ConnectorPlugin(settings).getExecutorBuilders(settings).toArray(new ExecutorBuilder<?>[0]));
        try {
            // the actions that look the pools up are registered with the connector off too
            assertNotNull(threadPool.executor(ConnectorExecutors.PoolNames.MANAGEMENT_POOL));
            // The query pool's maximum follows siren.connector.pool.size.
            assertEquals(3, threadPool.info(ConnectorExecutors.PoolNames.QUERY_POOL).getMax());
            assertEquals(2, threadPool.info(ConnectorExecutors.PoolNames.JOBS_POOL).getMax());
            // singles() gives the queue size as a plain count, here 7.
            assertEquals(7, threadPool.info(ConnectorExecutors.PoolNames.JOBS_POOL).getQueueSize().singles());
        } finally {
            // Shuts the pool down so no threads outlive the test.
            terminate(threadPool);
        }
    }

    public void testMappingsOfAVirtualIndexAreThoseOfItsFields() throws Exception {
        client().prepareIndex("docs").setId("1").setSource("name", "alpha", "n", 1).setRefreshPolicy("true").get();
        withSelfAsRemote(() -> {
            call(PUT, "/_siren/connector/index/vdocs", "{\"datasource\": \"remote\", \"resource\": \"docs\"}", 201);
            // Dynamic mapping of a string value: text with a keyword subfield; n, given as an
            // integer, is mapped as long.
            Map<String, Object> name = Map.of("type", "text", "fields", Map.of("keyword", Map.of("type", "keyword")));
            // The virtual index reports exactly the mappings of docs' two fields.
            assertEquals(Map.of("properties", Map.of("name", name, "n", Map.of("type", "long"))),
                    indicesAdmin().prepareGetMappings("vdocs").get().mappings().get("vdocs").sourceAsMap());
            // Asking for name* gives the name field with that same mapping.
            assertEquals(Map.of("name", name), indicesAdmin().prepareGetFieldMappings("vdocs").setFields("name*").get()
                    .fieldMappings("vdocs", "name").sourceAsMap());
            call(DELETE, "/_siren/connector/index/vdocs", null, 200);
        });
    }

    public void testScrollOnAVirtualIndexOfARemoteDatasourceGoesOnThroughTheRemoteCluster() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Three documents with ids 0, 1 and 2.
            client().prepareIndex("docs").setId("" + i).setSource("n", i).setRefreshPolicy("true").get();
        }
        withSelfAsRemote(() -> {
            call(PUT, "/_siren/connector/index/vdocs", "{\"datasource\": \"remote\", \"resource\": \"docs\"}", 201);
            AtomicReference<String> scrollId = new AtomicReference<>();
            // Page size 2 puts two hits in the first page and leaves one for the scroll.
            assertResponse(client().prepareSearch("vdocs").setScroll(TimeValue.timeValueMinutes(1)).setSize(2), response -> {
                assertEquals(2, response.getHits().getHits().length);
                scrollId.set(response.getScrollId());
            });
            // the remote cluster's nodes are reached through its connection (here the remote cluster is this node)
            assertResponse(client().prepareSearchScroll(scrollId.get()).setScroll(TimeValue.timeValueMinutes(1)), response -> {
                // The second page holds the last hit, and its cluster alias self shows it was
                // fetched through the remote connection.
                assertEquals(1, response.getHits().getHits().length);
                assertEquals("self", response.getHits().getAt(0).getClusterAlias());
            });
            // Clearing the scroll through the client succeeds for the scroll id that came back
            // through the virtual index.
            assertTrue(client().prepareClearScroll().addScrollId(scrollId.get()).get().isSucceeded());
            // Deletes the virtual index before the self remote is removed.
            call(DELETE, "/_siren/connector/index/vdocs", null, 200);
        });
    }
}
