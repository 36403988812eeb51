/*
 * Integration tests on one node that loads only SirenPlatformPlugin. They drive the transport
 * actions, REST handler, queries, score function, ingest processor and thread pool that the plugin
 * and its embedded plug-ins register. A static RSA key pair is generated once. Its public half
 * goes into the node settings, so the dataspaces query can verify tokens the test signs with the
 * private half. The transfer helper stages values for a job through the init, create-data and
 * transfer actions. Tests that use it then inspect the node's DataStore and finish with
 * CleanJobAction. Actions are reached through the test client. Node services such as SearchService
 * and DataStagingService are fetched from the node to check their state directly.
 */
package io.siren.federate.core;

import com.carrotsearch.randomizedtesting.ThreadFilter;
import com.carrotsearch.randomizedtesting.annotations.ThreadLeakFilters;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSASSASigner;

import io.siren.federate.core.action.admin.cluster.benchmark.BenchmarkAction;
import io.siren.federate.core.action.admin.cluster.benchmark.BenchmarkFactory;
import io.siren.federate.core.action.admin.cluster.benchmark.BenchmarkNodesRequest;
import io.siren.federate.core.action.admin.cluster.benchmark.BenchmarkNodesResponse;
import io.siren.federate.core.action.admin.cluster.benchmark.TextDataId;
import io.siren.federate.core.action.connector.ConnectorRewriteRequestBuilder;
import io.siren.federate.core.action.data.metadata.UpdateMetadataAction;
import io.siren.federate.core.action.data.metadata.UpdateMetadataRequest;
import io.siren.federate.core.action.data.transfer.BucketedDataPacket;
import io.siren.federate.core.action.data.transfer.DataTransferAction;
import io.siren.federate.core.action.data.transfer.RefCountedPackets;
import io.siren.federate.core.action.data.transfer.TransferDataRequest;
import io.siren.federate.core.index.query.DataTermsQueryBuilder;
import io.siren.federate.core.io.partition.Batch;
import io.siren.federate.core.io.rowset.DirectRowSet;
import io.siren.federate.core.io.rowset.RowSetOutput;
import io.siren.federate.core.io.rowset.Schema;
import io.siren.federate.core.io.rowset.VectorContainer;
import io.siren.federate.core.io.vector.NullableLongVector;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.action.data.create.CreateDataAction;
import io.siren.federate.core.action.data.create.CreateDataRequest;
import io.siren.federate.core.action.data.delete.DeleteDataAction;
import io.siren.federate.core.action.data.delete.DeleteDataRequest;
import io.siren.federate.core.action.fingerprint.FingerprintAction;
import io.siren.federate.core.action.fingerprint.FingerprintRequest;
import io.siren.federate.core.action.job.CancelJobAction;
import io.siren.federate.core.action.job.CancelJobRequest;
import io.siren.federate.core.action.job.CleanJobAction;
import io.siren.federate.core.action.job.CleanJobsNodesRequest;
import io.siren.federate.core.action.job.InitJobAction;
import io.siren.federate.core.action.job.InitJobsNodesRequest;
import io.siren.federate.core.action.license.get.GetLicenseRequest;
import io.siren.federate.core.action.license.get.GetLicenseResponse;
import io.siren.federate.core.action.license.get.LicenseGetAction;
import io.siren.federate.core.action.license.put.LicensePutAction;
import io.siren.federate.core.action.license.put.PutLicenseRequest;
import io.siren.federate.core.action.admin.cluster.nodestats.NodeStatsAction;
import io.siren.federate.core.action.admin.cluster.nodestats.NodeStatsResponse;
import io.siren.federate.core.action.admin.cluster.nodestats.NodesStatsRequest;
import io.siren.federate.core.action.planner.MultiPlannerRequest;
import io.siren.federate.core.action.planner.PlannerMultiSearchAction;
import io.siren.federate.core.action.planner.cache.ClearCacheAction;
import io.siren.federate.core.action.planner.cache.ClearCacheNodesRequest;
import io.siren.federate.core.action.planner.cache.GetCacheAction;
import io.siren.federate.core.action.planner.cache.GetCacheNodeResponse;
import io.siren.federate.core.action.planner.cache.GetCacheRequest;
import io.siren.federate.core.action.planner.stats.ClearOptimizerStatsAction;
import io.siren.federate.core.action.planner.stats.GetOptimizerStatsAction;
import io.siren.federate.core.action.prefilter.PrefilterAction;
import io.siren.federate.core.action.prefilter.PrefilterRequest;
import io.siren.federate.core.action.search.cache.SearchCacheRequest;
import io.siren.federate.core.action.search.cache.pit.CreatePitCacheAction;
import io.siren.federate.core.action.search.cache.pit.CreatePitCacheRequest;
import io.siren.federate.core.action.search.cache.pit.CreatePitCacheResponse;
import io.siren.federate.core.action.search.cache.pit.ReadPitCacheAction;
import io.siren.federate.core.action.search.cache.pit.ReadPitCacheRequest;
import io.siren.federate.core.action.search.lock.CreateLockAction;
import io.siren.federate.core.action.search.lock.CreateLockRequest;
import io.siren.federate.core.action.search.lock.CreateLockResponse;
import io.siren.federate.core.action.search.lock.ReleaseLockAction;
import io.siren.federate.core.action.search.lock.ReleaseLockRequest;
import io.siren.federate.core.action.search.lock.SearchLock;
import io.siren.federate.core.cache.check.CacheCheckAction;
import io.siren.federate.core.cache.check.CacheCheckResponse;
import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.io.memory.RootBufferManager;
import io.siren.federate.core.rest.data.GetFederateJobRestHandler;
import io.siren.federate.core.planner.cache.FieldMetadataCacheService;
import io.siren.federate.core.planner.execution.job.PitExecutionContext;
import io.siren.federate.core.planner.cache.OptimizerCacheService;
import io.siren.federate.core.planner.elasticsearch.FieldType2;
import io.siren.federate.core.planner.physical.AliasedField;
import io.siren.federate.core.planner.physical.ProjectField;
import io.siren.federate.core.planner.aqp.expr.AggregationPath;
import io.siren.federate.core.staging.DataStagingService;
import io.siren.federate.core.staging.DataStore;
import io.siren.federate.core.task.benchmark.UploadTask;
import io.siren.federate.session.action.admin.cluster.GetSessionsAction;
import io.siren.federate.session.action.admin.cluster.GetSessionsRequest;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;

import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.calcite.jdbc.JavaTypeFactoryImpl;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFieldImpl;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.elasticsearch.ExceptionsHelper;
import org.elasticsearch.action.ActionFuture;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.search.MultiSearchRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.io.stream.NamedWriteableAwareStreamInput;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.rest.RestResponseUtils;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.search.SearchService;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.tasks.TaskCancelledException;
import org.elasticsearch.test.ESSingleNodeTestCase;
import org.elasticsearch.test.rest.FakeRestChannel;
import org.elasticsearch.test.rest.FakeRestRequest;
import org.elasticsearch.xcontent.NamedXContentRegistry;
import org.elasticsearch.xcontent.XContentType;

import static org.elasticsearch.index.query.QueryBuilders.matchAllQuery;
import static org.elasticsearch.index.query.QueryBuilders.rangeQuery;
import static org.elasticsearch.index.query.QueryBuilders.regexpQuery;
import static org.elasticsearch.index.query.QueryBuilders.termQuery;
import static org.elasticsearch.index.query.QueryBuilders.wrapperQuery;

/**
 * One test per job of the entry plug-in and the plug-ins it embeds, on a node that loads it as the host does.
 */
@ThreadLeakFilters(filters = SirenPlatformNodeTests.ConsolidatorWatchers.class)
public class SirenPlatformNodeTests extends ESSingleNodeTestCase {

    /** Each siren-consolidator processor keeps a watcher thread for the life of the node. */
    public static class ConsolidatorWatchers implements ThreadFilter {
        /**
         * Threads named with the "pool-" prefix are excluded from the leak check. That prefix is
         * the default naming that java.util.concurrent executors use when given no thread factory.
         */
        @Override
        public boolean reject(Thread t) {
            // Any thread whose name starts with that prefix is ignored, whatever pool it belongs
            // to.
            return t.getName().startsWith("pool-");
        }
    }

    /**
     * A 2048-bit RSA key pair, created once when the class loads and shared by every test.
     */
    private static final KeyPair DATASPACE_KEYS;

    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            DATASPACE_KEYS = generator.generateKeyPair();
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so any failure to build the
            // key pair is rethrown as an AssertionError.
            throw new AssertionError(e);
        }
    }

    /**
     * The public key is passed as the Base64 of its standard encoded form under
     * "siren.dataspaces.jws.pubkey". The node settings are built before any test runs, so the key
     * pair must exist first.
     */
    @Override
    protected Settings nodeSettings() {
        // The consolidator blocks a write thread on its own bulk requests.
        return Settings.builder().put(super.nodeSettings()).put("node.processors", 4)
                .put("siren.dataspaces.jws.pubkey", Base64.getEncoder().encodeToString(DATASPACE_KEYS.getPublic().getEncoded()))
                .build();
    }

    @Override
    protected Collection<Class<? extends Plugin>> getPlugins() {
        // Only the entry plugin is listed. Every other action used in these tests has to be
        // registered through it.
        return List.of(SirenPlatformPlugin.class);
    }

    public void testNodeStartsWithTheEntryAndServesItsSubPlugins() throws Exception {
        // The session action answers with zero active sessions on a fresh node, which shows the
        // session sub-plugin's action is reachable through the entry plugin.
        assertEquals(0, client().execute(GetSessionsAction.INSTANCE, new GetSessionsRequest()).get().getActiveSessionIds().length);
    }

    public void testLicenseIsRefusedAndNoneIsStored() throws Exception {
        PutLicenseRequest put = new PutLicenseRequest();
        put.setContent("any licence".getBytes(StandardCharsets.UTF_8));
        // Whatever the content, the put is refused with a message saying no licence is accepted.
        Exception e = expectThrows(Exception.class, () -> client().execute(LicensePutAction.INSTANCE, put).get());
        assertTrue(e.getMessage(), e.getMessage().contains("accepts no licence"));
        GetLicenseResponse stored = client().execute(LicenseGetAction.INSTANCE, new GetLicenseRequest()).get();
        // After the refused put, nothing is stored: the content is null and the licence reads as
        // not valid.
        assertNull(stored.getContent());
        assertFalse(stored.isValid());
    }

    public void testPlannerMultiSearchIsRefusedWithoutALicence() {
        MultiPlannerRequest msearch = new MultiPlannerRequest(new MultiSearchRequest().add(new SearchRequest("docs")));
        Exception e = expectThrows(Exception.class, () -> client().execute(PlannerMultiSearchAction.INSTANCE, msearch).get());
        // The planner multi-search is rejected with an error that names a session pool size of 0.
        assertTrue(e.getMessage(), e.getMessage().contains("the session pool is full: [0]"));
    }

    public void testJobTasksAreListedAndCancelledByTheirOpaqueId() throws Exception {
        // On a single node, waiting for at least 2 nodes can only end at the 5-second timeout.
        // This keeps a task tagged with opaque id "job1" running long enough to be listed and
        // cancelled.
        ActionFuture<ClusterHealthResponse> job = client().filterWithHeader(Map.of("X-Opaque-Id", "job1")).admin().cluster()
                .prepareHealth().setWaitForNodes(">=2").setTimeout(TimeValue.timeValueSeconds(5)).execute();
        // The task is registered asynchronously, so the listing is polled until it shows the
        // health action.
        assertBusy(() -> assertTrue(getJob("job1").contains("cluster:monitor/health")));
        assertFalse(getJob("job2").contains("cluster:monitor/health"));
        CancelJobRequest cancel = new CancelJobRequest();
        cancel.setOpaqueId("job1");
        // Cancelling by opaque id hits exactly the one task started above.
        assertEquals(1, client().execute(CancelJobAction.INSTANCE, cancel).get().getTasks().size());
        // The health call then fails as cancelled, rather than returning at its timeout.
        expectThrows(TaskCancelledException.class, () -> job.actionGet());
    }

    /**
     * Calls the job REST handler directly with a fake request for /_siren/job/{id}, passing the id
     * both in the path and as a param. It waits for the channel to capture a response, because the
     * handler answers asynchronously, then returns the body as text.
     */
    private String getJob(String id) throws Exception {
        FakeRestRequest request = new FakeRestRequest.Builder(getInstanceFromNode(NamedXContentRegistry.class))
                .withPath("/_siren/job/" + id).withParams(new HashMap<>(Map.of("id", id))).build();
        FakeRestChannel channel = new FakeRestChannel(request, false, 1);
        new GetFederateJobRestHandler(null).handleRequest(request, channel, getInstanceFromNode(NodeClient.class));
        assertBusy(() -> assertNotNull(channel.capturedResponse()));
        return RestResponseUtils.getBodyContent(channel.capturedResponse()).utf8ToString();
    }

    public void testFingerprintChangesWithTheMatchingDocs() throws Exception {
        client().prepareIndex("docs").setId("1").setSource("f", "a").setRefreshPolicy("true").get();
        // With the same matching docs, repeated calls give the same fingerprint.
        long first = fingerprint(null);
        assertEquals(first, fingerprint(null));
        client().prepareIndex("docs").setId("2").setSource("f", "b").setRefreshPolicy("true").get();
        // A second indexed and refreshed doc changes the match_all fingerprint.
        assertNotEquals(first, fingerprint(null));
        // A term query on "a" matches only doc 1, which is the same set the first fingerprint saw,
        // so it gives the same value.
        assertEquals(first, fingerprint("a"));
    }

    public void testFingerprintUnderTheClusterKeepAlive() throws Exception {
        client().prepareIndex("docs").setId("1").setSource("f", "a").setRefreshPolicy("true").get();
        // a maximum keep-alive below the built-in default of 5m: the shard readers must take the cluster's default
        clusterAdmin().prepareUpdateSettings()
                .setPersistentSettings(Settings.builder().put("search.default_keep_alive", "30s").put("search.max_keep_alive", "1m")).get();
        try {
            FingerprintRequest request = new FingerprintRequest();
            request.indices("docs");
            request.setQuery(matchAllQuery());
            assertEquals(0, client().execute(FingerprintAction.INSTANCE, request).get().getFailedShards());
        } finally {
            // The two settings are reset in a finally block so later tests run under the default
            // keep-alive limits.
            clusterAdmin().prepareUpdateSettings()
                    .setPersistentSettings(Settings.builder().putNull("search.default_keep_alive").putNull("search.max_keep_alive")).get();
        }
    }

    public void testFingerprintOfAFailingQueryFreesTheShardReader() throws Exception {
        client().prepareIndex("docs").setId("1").setSource("f", "a").setRefreshPolicy("true").get();
        FingerprintRequest request = new FingerprintRequest();
        request.indices("docs");
        // "[" is an invalid regular expression, so the query fails on the shard.
        request.setQuery(regexpQuery("f", "["));
        assertEquals(1, client().execute(FingerprintAction.INSTANCE, request).get().getFailedShards());
        // The failed shard is counted, and SearchService is left with no open reader contexts
        // afterwards.
        assertEquals(0, getInstanceFromNode(SearchService.class).getActiveContexts());
    }

    private long fingerprint(String value) throws Exception {
        FingerprintRequest request = new FingerprintRequest();
        request.indices("docs");
        request.setQuery(value == null ? matchAllQuery() : termQuery("f", value));
        return client().execute(FingerprintAction.INSTANCE, request).get().computeFingerprint();
    }

    public void testSearchLocksHoldAPitCacheAndAnswerCacheChecks() throws Exception {
        createIndex("locked");
        // Lock requests hold reader contexts on the shards of "locked", which has one shard here,
        // for one minute.
        CreateLockRequest request = new CreateLockRequest("locked");
        request.setKeepAlive(TimeValue.timeValueMinutes(1));
        CreateLockResponse locks = client().execute(CreateLockAction.INSTANCE, request).get();
        assertEquals(1, locks.getSuccessfulShards());
        PitExecutionContext.PitContext pit = new PitExecutionContext.PitContext("job1", null);
        // The PIT context is stored under the lock's entries, and reading with the same locks
        // returns it unchanged.
        client().execute(CreatePitCacheAction.INSTANCE, new CreatePitCacheRequest(locks.getSearchLocks(), "pit1", pit)).get();
        assertEquals(Optional.of(pit), client().execute(ReadPitCacheAction.INSTANCE, new ReadPitCacheRequest(locks.getSearchLocks())).get()
                .getPitContext());
        SearchLock lock = new SearchLock(1);
        // The locked shards are copied into a separate SearchLock: each entry's key gives the node
        // id and shard id, and its value gives the reader context id.
        locks.getSearchLocks().getEntries().forEach(e -> lock.getReaderContextIds().put(
                new SearchLock.LockedShard(e.key.getNodeId(), e.key.toShardId()), e.value));
        SearchCacheRequest cacheCheck = new SearchCacheRequest("locked");
        cacheCheck.setSearchLock(lock);
        cacheCheck.setSearchRequest(new SearchRequest("locked").source(new SearchSourceBuilder().query(termQuery("f", "a"))));
        CacheCheckResponse cached = client().execute(CacheCheckAction.INSTANCE, cacheCheck).get();
        assertEquals(1, cached.getSuccessfulShards());
        // The check runs on the one locked shard and reports that this term query has no cached
        // result.
        assertFalse(cached.isCached());
        // Releasing the locks succeeds on the one shard they hold.
        assertEquals(1, client().execute(ReleaseLockAction.INSTANCE, new ReleaseLockRequest(locks.getSearchLocks())).get()
                .getSuccessfulShards());
    }

    public void testPitCacheCountsAnExpiredLockedContextAsAFailedShard() throws Exception {
        createIndex("expiring", Settings.builder().put("index.number_of_shards", 2).build());
        CreateLockRequest request = new CreateLockRequest("expiring");
        request.setKeepAlive(TimeValue.timeValueMinutes(1));
        CreateLockResponse locks = client().execute(CreateLockAction.INSTANCE, request).get();
        assertEquals(2, locks.getSuccessfulShards());
        // One of the two locked reader contexts is freed directly through SearchService, so its
        // lock now points at a context that no longer exists.
        getInstanceFromNode(SearchService.class).freeReaderContext(locks.getSearchLocks().getEntries().iterator().next().value);
        CreatePitCacheResponse cached = client().execute(CreatePitCacheAction.INSTANCE, new CreatePitCacheRequest(locks.getSearchLocks(), "pit1",
                new PitExecutionContext.PitContext("job1", null))).get();
        // Creating the PIT cache still succeeds on the remaining shard and reports the freed one
        // as a failed shard, rather than failing the whole request.
        assertEquals(1, cached.getSuccessfulShards());
        assertEquals(1, cached.getFailedShards());
        // The locks are released even though one is stale, so the surviving reader context is
        // freed.
        client().execute(ReleaseLockAction.INSTANCE, new ReleaseLockRequest(locks.getSearchLocks())).get();
    }

    public void testRandomScoreReplacesTheScoreBySeed() throws Exception {
        client().prepareIndex("scored").setId("1").setSource("f", "a").get();
        // Only the second index call refreshes, which makes both docs visible to the searches that
        // follow.
        client().prepareIndex("scored").setId("2").setSource("f", "a").setRefreshPolicy("true").get();
        List<Float> seven = scores(7);
        // The same seed gives the same scores. Seed 8 gives a different set.
        assertEquals(seven, scores(7));
        assertNotEquals(seven, scores(8));
    }

    /**
     * With boost_mode "replace", each hit's score is the random function's output alone. The
     * scores are sorted because hit order itself follows the score.
     */
    private List<Float> scores(int seed) {
        String query = "{\"function_score\": {\"functions\": [{\"siren_random_score\": {\"seed\": " + seed + "}}], "
                + "\"boost_mode\": \"replace\"}}";
        SearchResponse response = client().prepareSearch("scored").setQuery(wrapperQuery(query)).get();
        try {
            return List.of(response.getHits().getHits()).stream().map(SearchHit::getScore).sorted().toList();
        } finally {
            response.decRef();
        }
    }

    public void testBenchmarkUploadsThePacketsToTheNodes() throws Exception {
        BenchmarkNodesRequest request = new BenchmarkNodesRequest().setPacketCount(3).setPacketSize(1024);
        BenchmarkNodesResponse response = client().execute(BenchmarkAction.INSTANCE, request).get();
        DiscoveryNode node = getInstanceFromNode(ClusterService.class).localNode();
        // The report of the only node counts 3 packets received by the local node, matching the
        // requested packet count.
        assertEquals(3, ((UploadTask.UploadReport) response.getNodes().get(0).getReport()).getPacketCountFor(node));
    }

    public void testBenchmarkTotalIsTheSumOfTheNodesUploadSizes() throws Exception {
        BenchmarkNodesRequest request = new BenchmarkNodesRequest().setPacketCount(3).setPacketSize(1024);
        // The total is 3 packets of 1024 bytes, which is 3072 bytes.
        assertEquals(3 * 1024, client().execute(BenchmarkAction.INSTANCE, request).get().getTotalBytes());
    }

    public void testBenchmarkThatFailsToPrepareReportsItsCause() throws Exception {
        for (BenchmarkFactory.BenchmarkType type : List.of(BenchmarkFactory.BenchmarkType.HASH_PARTITION_SINK,
                BenchmarkFactory.BenchmarkType.HASH_PARTITION_PIPELINE)) {
            // A packet size of -8 makes preparation fail when an array is allocated with that
            // negative size.
            BenchmarkNodesRequest request = new BenchmarkNodesRequest().setTestType(type).setPacketCount(1).setPacketSize(-8);
            BenchmarkNodesResponse response = client().execute(BenchmarkAction.INSTANCE, request).get();
            // The failure comes back inside the response's node failures, not as an exception from
            // execute. Both hash partition types are checked.
            assertEquals(type.name(), NegativeArraySizeException.class,
                    ExceptionsHelper.unwrapCause(response.failures().get(0).getCause()).getClass());
        }
    }

    public void testPlannerCachesAndOptimizerStatsAreListedAndCleared() throws Exception {
        client().prepareIndex("cached").setId("1").setSource("f", "a").setRefreshPolicy("true").get();
        // One search through the optimizer cache and one field-capabilities lookup put one entry
        // in each cache. The search response is released right away.
        getInstanceFromNode(OptimizerCacheService.class).getCache().get().search(client(), new SearchRequest("cached")).decRef();
        getInstanceFromNode(FieldMetadataCacheService.class).getCache().get().getFieldCapabilities("cached", "f", null).get();
        assertEquals(1, client().execute(GetOptimizerStatsAction.INSTANCE, new GetCacheRequest()).get().getNodes().get(0)
                .getStats().getSize());
        // Clearing optimizer stats empties only those stats. The field-caps cache keeps its one
        // entry.
        client().execute(ClearOptimizerStatsAction.INSTANCE, new ClearCacheNodesRequest()).get();
        GetCacheNodeResponse caches = client().execute(GetCacheAction.INSTANCE, new GetCacheRequest()).get().getNodes().get(0);
        assertEquals(0, caches.getOptimizerStats().getSize());
        assertEquals(1, caches.getFieldCapsStats().getSize());
        // The general cache clear then empties the field-caps cache as well.
        client().execute(ClearCacheAction.INSTANCE, new ClearCacheNodesRequest()).get();
        caches = client().execute(GetCacheAction.INSTANCE, new GetCacheRequest()).get().getNodes().get(0);
        assertEquals(0, caches.getFieldCapsStats().getSize());
    }

    public void testJobIsInitialisedStagesDataAndIsCleaned() throws Exception {
        client().execute(InitJobAction.INSTANCE, new InitJobsNodesRequest().setJobId("job1")).get();
        RootBufferManager memory = getInstanceFromNode(BufferAllocatorService.class).getRootManager().get();
        // Initialising the job registers job1 with the node's root buffer manager.
        assertTrue(memory.hasJob("job1"));
        DataStore store = getInstanceFromNode(DataStagingService.class).getDataStore();
        RelDataType type = new JavaTypeFactoryImpl().createJavaType(FieldType2.LongType.class);
        for (String data : List.of("d1", "d2")) {
            CreateDataRequest create = new CreateDataRequest().setJobId("job1").setDataId(new TextDataId(data));
            create.setFields(new ProjectField[] { new AliasedField(new RelDataTypeFieldImpl("f", 0, type)) });
            // Two data entries are created under job1, each with one long field "f".
            assertFalse(client().execute(CreateDataAction.INSTANCE, create).get().hasFailures());
        }
        // Deleting d1 removes only that entry. d2 stays until the whole job is cleaned.
        client().execute(DeleteDataAction.INSTANCE, new DeleteDataRequest().setJobId("job1").setDataId(new TextDataId("d1"))).get();
        assertFalse(store.findDataEntry("job1", "d1").isPresent());
        assertTrue(store.findDataEntry("job1", "d2").isPresent());
        // Cleaning the job removes its remaining data and its memory registration.
        client().execute(CleanJobAction.INSTANCE, new CleanJobsNodesRequest().setJobIds("job1")).get();
        assertFalse(store.findDataEntry("job1", "d2").isPresent());
        assertFalse(memory.hasJob("job1"));
    }

    public void testTransferredPacketsAreStagedOnTheTargetNode() throws Exception {
        // Stages the values 2 and 4 as one packet under job1 and d1.
        transfer("job1", "d1", 2, 4);
        // The packet is found under an empty partition key and the source id "source" that the
        // transfer helper uses.
        Batch staged = getInstanceFromNode(DataStagingService.class).getDataStore().findDataEntry("job1", "d1").get()
                .findPartition(List.of()).get().getPackets("source").iterator().next();
        NullableUInt8Holder value = new NullableUInt8Holder();
        staged.getVector(0).getValue(1, value);
        assertEquals(2, staged.size());
        // Row 1 of the first vector holds the second staged value, 4, and the batch has 2 rows.
        assertEquals(4, value.value);
        // The job is cleaned so its staged data and memory do not carry into later tests.
        client().execute(CleanJobAction.INSTANCE, new CleanJobsNodesRequest().setJobIds("job1")).get();
    }

    public void testMetadataUpdateMarksTheStagedEntryTruncated() throws Exception {
        transfer("job1", "d1", 2);
        DataStore.DataEntry entry = getInstanceFromNode(DataStagingService.class).getDataStore().findDataEntry("job1", "d1").get();
        // A freshly staged entry is not truncated.
        assertFalse(entry.isTruncated());
        UpdateMetadataRequest update = new UpdateMetadataRequest().setJobId("job1").setDataId(new TextDataId("d1"));
        assertFalse(client().execute(UpdateMetadataAction.INSTANCE, update).get().hasFailures());
        // An update carrying only the job and data ids marks the already-staged entry as
        // truncated.
        assertTrue(entry.isTruncated());
        client().execute(CleanJobAction.INSTANCE, new CleanJobsNodesRequest().setJobIds("job1")).get();
    }

    public void testConnectorRewriteTurnsStagedDataTermsIntoTerms() throws Exception {
        transfer("job1", "d1", 2, 4);
        // A data terms query on "company_id" that reads job1/d1 with a limit of 10 values.
        DataTermsQueryBuilder query = new DataTermsQueryBuilder("company_id", "job1", new TextDataId("d1"), 10, null, null);
        String node = getInstanceFromNode(ClusterService.class).localNode().getId();
        // The rewrite on the local node replaces the reference with a plain terms query over the
        // staged longs 2 and 4.
        assertEquals(new TermsQueryBuilder("company_id", List.of(2L, 4L)),
                new ConnectorRewriteRequestBuilder(client()).setNodeId(node).setQueryBuilder(query).get().getQuery());
        // more staged values than allowed is the request's fault
        DataTermsQueryBuilder oneValueAllowed = new DataTermsQueryBuilder("company_id", "job1", new TextDataId("d1"), 1, null, null);
        Exception e = expectThrows(Exception.class,
                () -> new ConnectorRewriteRequestBuilder(client()).setNodeId(node).setQueryBuilder(oneValueAllowed).get());
        // With a limit of 1 value, the 2 staged values exceed it. The failure maps to BAD_REQUEST,
        // not a server error.
        assertEquals(e.toString(), RestStatus.BAD_REQUEST, ExceptionsHelper.status(e));
        client().execute(CleanJobAction.INSTANCE, new CleanJobsNodesRequest().setJobIds("job1")).get();
    }

    /** Stages the values as job1 would: job init, data entry, then one Arrow packet sent through the transfer action. */
    private void transfer(String job, String data, long... values) throws Exception {
        client().execute(InitJobAction.INSTANCE, new InitJobsNodesRequest().setJobId(job)).get();
        RelDataType type = new JavaTypeFactoryImpl().createJavaType(FieldType2.LongType.class);
        ProjectField[] fields = { new AliasedField(new RelDataTypeFieldImpl("f", 0, type)) };
        CreateDataRequest create = new CreateDataRequest().setJobId(job).setDataId(new TextDataId(data));
        create.setFields(fields);
        // The data entry must exist before the transfer, so the packet has somewhere to be staged.
        assertFalse(client().execute(CreateDataAction.INSTANCE, create).get().hasFailures());
        // The container's memory comes from the job's own allocator, which InitJobAction has just
        // set up. The schema is built from the same single field used in the create request, and
        // the capacity is one row per value.
        VectorContainer container = new VectorContainer(getInstanceFromNode(BufferAllocatorService.class).getJobManager(job).getAllocator(),
                new Schema(() -> Arrays.stream(fields).map(f -> f.toArrowField((byte) 1)).iterator()), values.length);
        for (int i = 0; i < values.length; i++) {
            ((NullableLongVector) container.getVector(0)).setValue(i, 1, values[i]);
        }
        ((NullableLongVector) container.getVector(0)).setValueCount(values.length);
        // The vector's value count is set first, then the container's row count is taken from its
        // vectors. Without this the snapshot would hold no rows.
        container.updateRowCount();
        String node = getInstanceFromNode(ClusterService.class).localNode().getId();
        // The output wraps a snapshot of the rows with no partition keys, aimed at the local node,
        // and tagged with the job, the "source" id and the data id.
        RowSetOutput output = new RowSetOutput(new DirectRowSet(container.snapshot()), List.of(), new String[] { node },
                new TaskContext(job, "source", new TextDataId(data), null));
        TransferDataRequest request = new TransferDataRequest(node);
        request.setJobId(job).setDataId(new TextDataId(data));
        // The packet is wrapped in a ref-counted holder carried by the request.
        request.setSourceId("source").setPackets(new RefCountedPackets(new BucketedDataPacket(List.of(output))));
        try {
            assertFalse(client().execute(DataTransferAction.INSTANCE, request).get().hasFailures());
        } finally {
            // The request is released in a finally block, so its packets are freed whether or not
            // the transfer succeeds.
            request.decRef();
        }
    }

    public void testNodeStatsReportTheRequestedSections() throws Exception {
        NodeStatsResponse all = client().execute(NodeStatsAction.INSTANCE, new NodesStatsRequest().all()).get().getNodes().get(0);
        // Asking for all sections fills the planner, buffer allocator and query cache stats.
        assertNotNull(all.getPlanner());
        assertNotNull(all.getBufferAllocator());
        assertNotNull(all.getQueryCacheStats());
        NodeStatsResponse memory = client().execute(NodeStatsAction.INSTANCE, new NodesStatsRequest().none().setMemory(true)).get()
                .getNodes().get(0);
        // Asking for none plus memory returns only the buffer allocator section. The planner
        // section is null.
        assertNull(memory.getPlanner());
        assertNotNull(memory.getBufferAllocator());
    }

    public void testPrefilterKeepsTheIndicesTheQueryCanMatch() throws Exception {
        client().prepareIndex("early").setId("1").setSource("day", "2020-01-01").setRefreshPolicy("true").get();
        client().prepareIndex("late").setId("1").setSource("day", "2024-01-01").setRefreshPolicy("true").get();
        PrefilterRequest request = new PrefilterRequest("early", "late");
        request.setSearchRequest(new SearchRequest("early", "late").source(new SearchSourceBuilder().query(rangeQuery("day").gte("2023-01-01"))));
        // The only date in "early" is in 2020, so a range starting in 2023 cannot match there.
        // Only "late" is kept.
        assertArrayEquals(new String[] { "late" }, client().execute(PrefilterAction.INSTANCE, request).get().getIndices());
    }

    public void testAggregationPathTravelsWithItsAggregation() throws Exception {
        AggregationBuilder aggregation = AggregationBuilders.filter("f", matchAllQuery());
        AggregationPath path = AggregationPath.of(List.of(AggregationPath.Element.ofAggregation(aggregation)));
        // The path is attached to the aggregation it names.
        path.setAggregation(aggregation);
        BytesStreamOutput out = new BytesStreamOutput();
        new SearchSourceBuilder().aggregation(aggregation).writeTo(out);
        // The source is read back through the node's named writeable registry, which is needed to
        // decode the aggregation.
        SearchSourceBuilder read = new SearchSourceBuilder(new NamedWriteableAwareStreamInput(out.bytes().streamInput(),
                getInstanceFromNode(NamedWriteableRegistry.class)));
        // The decoded aggregation still gives the same path, keyed by its name "f", so the path
        // travels with it across serialization.
        assertEquals(Map.of("f", path), AggregationPath.pathsOf(read.aggregations().getAggregatorFactories().iterator().next()));
    }

    public void testDisabledNodeRegistersNoJobButKeepsTheScoreFunction() {
        // The plugin is built directly with federate disabled, without starting a node.
        SirenPlatformPlugin plugin = new SirenPlatformPlugin(Settings.builder().put("node.attr.federate.enabled", false).build());
        assertEquals(Settings.EMPTY, plugin.additionalSettings());
        assertTrue(plugin.getActions().isEmpty());
        assertTrue(plugin.getQueries().isEmpty());
        // A disabled plugin adds no settings, actions or queries, but it still registers one score
        // function.
        assertEquals(1, plugin.getScoreFunctions().size());
    }

    public void testDataspacesQueryKeepsTheDocsOfTheSignedDataspaces() throws Exception {
        client().prepareIndex("docs").setId("1").setSource("ds", "a").get();
        client().prepareIndex("docs").setId("2").setSource("ds", "b").setRefreshPolicy("true").get();
        JWSObject jws = new JWSObject(new JWSHeader(JWSAlgorithm.RS256), new Payload("a"));
        // The token carries "a" as its payload and is signed with the private key whose public
        // half is in the node settings.
        jws.sign(new RSASSASigner(DATASPACE_KEYS.getPrivate()));
        String query = "{\"siren_dataspaces\": {\"field\": \"ds\"}}";
        // The signed token is sent as the last comma-separated part of the X-Opaque-Id header.
        // Only the doc whose "ds" is "a" comes back.
        SearchResponse hits = client().filterWithHeader(Map.of("X-Opaque-Id", "DS1,4,abcd," + jws.serialize()))
                .prepareSearch("docs").setQuery(wrapperQuery(query)).get();
        try {
            assertEquals(List.of("1"), List.of(hits.getHits().getHits()).stream().map(SearchHit::getId).toList());
        } finally {
            hits.decRef();
        }
        hits = client().prepareSearch("docs").setQuery(wrapperQuery(query)).get();
        try {
            // Without the header, the same query matches no docs.
            assertEquals(0, hits.getHits().getTotalHits().value);
        } finally {
            hits.decRef();
        }
    }

    public void testConsolidatorMergesSatelliteDocsIntoTheCentralIndex() throws Exception {
        createIndex("central");
        // Satellite docs name their central index in "target" and are linked through "mail" by
        // processor p1.
        putPipeline("consolidate", "{\"indexField\": \"target\", \"idFields\": {\"mail\": \"mail\"}, \"processorId\": \"p1\"}");
        // A second processor, p0, has no id fields and sets clearCache to true.
        putPipeline("flush", "{\"idFields\": {}, \"processorId\": \"p0\", \"clearCache\": true}");
        client().prepareIndex("sat").setId("s1").setSource("target", "central", "mail", "a@x", "name", "A").setPipeline("consolidate").get();
        client().prepareIndex("sat").setId("s2").setSource("target", "central", "mail", "a@x", "name", "B").setPipeline("consolidate").get();
        // s3 goes through the clearCache pipeline before the search. The assertions rely on this
        // to find the merged doc written to "central".
        client().prepareIndex("sat").setId("s3").setSource("x", 1).setPipeline("flush").get();
        SearchResponse hits = client().prepareSearch("central").get();
        try {
            // s1 and s2 share "a@x", so "central" holds a single doc that merges both names and
            // counts 2 source ids.
            assertEquals(1, hits.getHits().getTotalHits().value);
            Map<String, Object> doc = hits.getHits().getAt(0).getSourceAsMap();
            assertEquals(Set.of("A", "B"), Set.copyOf((List<?>) doc.get("name")));
            assertEquals(2, doc.get("_siren_consolidated_sourceIds_count"));
        } finally {
            hits.decRef();
        }
    }

    private void putPipeline(String id, String processor) {
        // Wraps one siren-consolidator processor config into a single-processor pipeline body.
        String pipeline = "{\"processors\": [{\"siren-consolidator\": " + processor + "}]}";
        clusterAdmin().preparePutPipeline(id, new BytesArray(pipeline), XContentType.JSON).get();
    }

    public void testTaskWorkerPoolRunsOnThePerThreadRoundRobinQueue() throws Exception {
        java.util.concurrent.ExecutorService worker = getInstanceFromNode(org.elasticsearch.threadpool.ThreadPool.class)
                .executor("federate.task.worker");
        // The worker pool's queue is the per-thread round-robin queue, and a submitted task still
        // runs and returns its result.
        assertTrue(((org.elasticsearch.common.util.concurrent.EsThreadPoolExecutor) worker).getQueue()
                instanceof io.siren.federate.core.threadqueue.PerThreadRoundRobinQueue);
        assertEquals("ran", worker.submit(() -> "ran").get());
    }

    public void testConnectorJdbcActionFailsAtOnceWhenNoNodeHasJdbcEnabled() {
        // this node does not set node.attr.connector.jdbc, so the action looks for another node to forward to
        Exception e = expectThrows(Exception.class, () -> client().execute(
                io.siren.federate.connector.action.document.get.GetDocumentAction.INSTANCE,
                new org.elasticsearch.action.get.GetRequest("vdocs", "1")).get());
        // The error is checked on the cause of the future's exception, and it reports that no node
        // is available for the request.
        assertEquals("There are no connector nodes with JDBC enabled that can process the request at this time.",
                org.elasticsearch.ExceptionsHelper.unwrapCause(e.getCause()).getMessage());
    }
}
