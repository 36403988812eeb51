/*
 * Runs the plugin's shard-level join queries in real searches on a single node that loads
 * SirenPlatformPlugin. The staging tests first start a job with InitJobAction, declare a data id
 * with CreateDataAction, and fill an Arrow container from the job's allocator. They then add it as
 * a packet to the staged data entry, search, and clean the job in a finally block. One test checks
 * DataTermsQueryBuilder and HashSemiJoinQueryBuilder against staged longs, and the point-in-time
 * cache query before and after CreatePitCacheAction. Others cover a CIDR term on a `_siren_ip`
 * runtime field, hashing keyword terms, and CachedQueryBuilder's hit count.
 */
package io.siren.federate.core.index.query;

import io.siren.federate.core.SirenPlatformPlugin;
import io.siren.federate.core.action.admin.cluster.benchmark.TextDataId;
import io.siren.federate.core.action.admin.cluster.nodestats.NodeStatsAction;
import io.siren.federate.core.action.admin.cluster.nodestats.NodesStatsRequest;
import io.siren.federate.core.action.data.create.CreateDataAction;
import io.siren.federate.core.action.data.create.CreateDataRequest;
import io.siren.federate.core.action.job.CleanJobAction;
import io.siren.federate.core.action.job.CleanJobsNodesRequest;
import io.siren.federate.core.action.job.InitJobAction;
import io.siren.federate.core.action.job.InitJobsNodesRequest;
import io.siren.federate.core.action.search.cache.pit.CreatePitCacheAction;
import io.siren.federate.core.action.search.cache.pit.CreatePitCacheRequest;
import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.io.cache.DataIdCacheKey;
import io.siren.federate.core.planner.execution.job.PitExecutionContext;
import io.siren.federate.core.planner.plan.DeweyPath;
import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.io.partition.ContainerBatch;
import io.siren.federate.core.io.rowset.Schema;
import io.siren.federate.core.io.rowset.VectorContainer;
import io.siren.federate.core.io.vector.NullableLongVector;
import io.siren.federate.core.planner.elasticsearch.FieldType2;
import io.siren.federate.core.planner.physical.AliasedField;
import io.siren.federate.core.planner.physical.ProjectField;
import io.siren.federate.core.staging.DataStagingService;
import io.siren.federate.core.util.HashUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.calcite.jdbc.JavaTypeFactoryImpl;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFieldImpl;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.search.ClosePointInTimeRequest;
import org.elasticsearch.action.search.OpenPointInTimeRequest;
import org.elasticsearch.action.search.SearchContextId;
import org.elasticsearch.action.search.SearchPhaseExecutionException;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.TransportClosePointInTimeAction;
import org.elasticsearch.action.search.TransportOpenPointInTimeAction;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.PointInTimeBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.test.ESSingleNodeTestCase;
import org.elasticsearch.xcontent.XContentType;

/**
 * The shard-level join queries run in a plain search, on a node that loads the entry plug-in.
 */
public class JoinQueriesNodeTests extends ESSingleNodeTestCase {

    @Override
    protected Collection<Class<? extends Plugin>> getPlugins() {
        return List.of(SirenPlatformPlugin.class);
    }

    public void testJoinQueriesFilterAnIndexByStagedValues() throws Exception {
        // company_id is mapped as long, the same type as the staged column it is joined against.
        client().admin().indices().prepareCreate("people").setMapping("company_id", "type=long").get();
        for (int i = 1; i <= 4; i++) {
            client().prepareIndex("people").setId("p" + i).setSource("{\"company_id\":" + i + "}", XContentType.JSON).get();
        }
        client().admin().indices().prepareRefresh("people").get();

        // The job is started first, because creating the data, the allocator and the data entry
        // below are all looked up by job1.
        client().execute(InitJobAction.INSTANCE, new InitJobsNodesRequest().setJobId("job1")).get();
        RelDataType type = new JavaTypeFactoryImpl().createJavaType(FieldType2.LongType.class);
        // The same one-field array declares the data and builds the container's schema, so the
        // staged column matches what was declared.
        ProjectField[] fields = { new AliasedField(new RelDataTypeFieldImpl("id", 0, type)) };
        CreateDataRequest create = new CreateDataRequest().setJobId("job1").setDataId(new TextDataId("companies"));
        create.setFields(fields);
        assertFalse(client().execute(CreateDataAction.INSTANCE, create).get().hasFailures());

        VectorContainer container = new VectorContainer(getInstanceFromNode(BufferAllocatorService.class).getJobManager("job1").getAllocator(),
                new Schema(() -> Arrays.stream(fields).map(f -> f.toArrowField((byte) 1)).iterator()), 2);
        NullableLongVector values = (NullableLongVector) container.getVector(0);
        // The staged values are 2 and 4, so of people p1 to p4 only p2 and p4 should match.
        values.setValue(0, 1, 2);
        values.setValue(1, 1, 4);
        // The value count and row count are set before the snapshot, so the batch carries both
        // rows.
        values.setValueCount(2);
        container.updateRowCount();
        // The entry created by CreateDataAction is fetched and the batch is added to a new
        // partition as a packet named "source".
        getInstanceFromNode(DataStagingService.class).getDataStore().findDataEntry("job1", "companies").get()
                .createPartition(List.of()).addPacket("source", new ContainerBatch(container.snapshot()));

        // The point in time keeps its readers for a minute and is closed in the finally block.
        String pitId = client().execute(TransportOpenPointInTimeAction.TYPE,
                new OpenPointInTimeRequest("people").keepAlive(TimeValue.timeValueMinutes(1))).get().getPointInTimeId();
        // The DataTerms query is given this path, and the point-in-time cache query later names it
        // by its string form.
        DeweyPath path = new DeweyPath(new int[] { 0 });
        try {
            assertEquals(List.of("p2", "p4"), ids(pitId, new DataTermsQueryBuilder("company_id", "job1", new TextDataId("companies"), -1,
                    path, new DataIdCacheKey(new TextDataId("companies")))));
            // A null pit id makes the helper search the people index directly rather than through
            // the point in time.
            assertEquals(List.of("p2", "p4"), ids(null, new HashSemiJoinQueryBuilder("company_id", "job1", new TextDataId("companies"))));
            // The next pages of a point in time read the query its first request ran, once the job is cached in it.
            expectThrows(SearchPhaseExecutionException.class, () -> ids(pitId, new PointInTimeCacheQueryBuilder(path.toString())));
            // The point-in-time id is decoded into its shard contexts, which become the locks the
            // cache action is created on.
            SearchLocks locks = SearchLocks.fromContextId(SearchContextId.decode(getInstanceFromNode(NamedWriteableRegistry.class), pitId));
            client().execute(CreatePitCacheAction.INSTANCE,
                    new CreatePitCacheRequest(locks, pitId, new PitExecutionContext.PitContext("job1", null))).get();
            // Once the job is cached in the point in time, the same query that failed above
            // returns p2 and p4.
            assertEquals(List.of("p2", "p4"), ids(pitId, new PointInTimeCacheQueryBuilder(path.toString())));
        } finally {
            // The point in time is closed and the job cleaned even when an assertion fails, so
            // nothing is left for later tests.
            client().execute(TransportClosePointInTimeAction.TYPE, new ClosePointInTimeRequest(pitId)).get();
            client().execute(CleanJobAction.INSTANCE, new CleanJobsNodesRequest().setJobIds("job1")).get();
        }
    }

    public void testTermQueryOnAStagedIpFieldTakesANetworkInCidrNotation() {
        client().admin().indices().prepareCreate("hosts").get();
        // The runtime field `addr` has type `_siren_ip` and names a job and a data id, and the
        // term query gives it a network in CIDR form.
        SearchSourceBuilder source = new SearchSourceBuilder().runtimeMappings(java.util.Map.of("addr", java.util.Map.of(
                "type", "_siren_ip", "job_id", "job3", "data_id", new TextDataId("ips").toBytesReference())))
                .query(QueryBuilders.termQuery("addr", "10.0.0.0/8"));
        SearchResponse response = client().prepareSearch("hosts").setSource(source).get();
        try {
            // Only the absence of shard failures is asserted, not any hit count.
            assertEquals(0, response.getFailedShards());
        } finally {
            // The response is reference counted, so it is released in finally whether or not the
            // assertion passes.
            response.decRef();
        }
    }

    /**
     * With a pit id, the request names no indices, because the point in time already fixes them.
     * Without one it searches people. Ids are sorted so that hit order does not matter.
     */
    private List<String> ids(String pitId, QueryBuilder query) {
        SearchSourceBuilder source = new SearchSourceBuilder().query(query);
        SearchResponse response = client().prepareSearch(pitId == null ? new String[] { "people" } : new String[0])
                .setSource(pitId == null ? source : source.pointInTimeBuilder(new PointInTimeBuilder(pitId))).get();
        try {
            return Arrays.stream(response.getHits().getHits()).map(SearchHit::getId).sorted().toList();
        } finally {
            response.decRef();
        }
    }

    public void testHashSemiJoinOnAKeywordMatchesTheHashesOfItsTermsAndNeedsAFieldItCanHash() throws Exception {
        // code is a keyword that can be hashed, while flag is a boolean, used below as a field the
        // query must refuse.
        client().admin().indices().prepareCreate("codes").setMapping("code", "type=keyword", "flag", "type=boolean").get();
        for (String code : List.of("a", "b", "c")) {
            client().prepareIndex("codes").setId(code).setSource("{\"code\":\"" + code + "\",\"flag\":true}", XContentType.JSON).get();
        }
        client().admin().indices().prepareRefresh("codes").get();
        client().execute(InitJobAction.INSTANCE, new InitJobsNodesRequest().setJobId("job2")).get();
        RelDataType type = new JavaTypeFactoryImpl().createJavaType(FieldType2.LongType.class);
        ProjectField[] fields = { new AliasedField(new RelDataTypeFieldImpl("code", 0, type)) };
        CreateDataRequest create = new CreateDataRequest().setJobId("job2").setDataId(new TextDataId("hashes"));
        create.setFields(fields);
        assertFalse(client().execute(CreateDataAction.INSTANCE, create).get().hasFailures());
        VectorContainer container = new VectorContainer(getInstanceFromNode(BufferAllocatorService.class).getJobManager("job2").getAllocator(),
                new Schema(() -> Arrays.stream(fields).map(f -> f.toArrowField((byte) 1)).iterator()), 2);
        NullableLongVector values = (NullableLongVector) container.getVector(0);
        List<String> staged = List.of("b", "c");
        // Each staged value is hash64 of the term's UTF-8 bytes with seed 0, here of "b" and "c",
        // so documents b and c should match and a should not.
        for (int i = 0; i < staged.size(); i++) {
            byte[] bytes = staged.get(i).getBytes(StandardCharsets.UTF_8);
            values.setValue(i, 1, HashUtil.hash64(bytes, 0, bytes.length, 0L));
        }
        values.setValueCount(2);
        container.updateRowCount();
        getInstanceFromNode(DataStagingService.class).getDataStore().findDataEntry("job2", "hashes").get()
                .createPartition(List.of()).addPacket("source", new ContainerBatch(container.snapshot()));
        try {
            // An unmapped field gives no hits rather than an error, while the mapped keyword gives
            // b and c.
            for (String field : List.of("code", "unmapped")) {
                SearchResponse response = client().prepareSearch("codes")
                        .setQuery(new HashSemiJoinQueryBuilder(field, "job2", new TextDataId("hashes"))).get();
                try {
                    assertEquals(field.equals("code") ? List.of("b", "c") : List.of(),
                            Arrays.stream(response.getHits().getHits()).map(SearchHit::getId).sorted().toList());
                } finally {
                    response.decRef();
                }
            }
            // The boolean field cannot be hashed, so the search fails.
            expectThrows(SearchPhaseExecutionException.class, () -> client().prepareSearch("codes")
                    .setQuery(new HashSemiJoinQueryBuilder("flag", "job2", new TextDataId("hashes"))).get());
        } finally {
            // The job is cleaned in finally so its staged data does not outlive the test.
            client().execute(CleanJobAction.INSTANCE, new CleanJobsNodesRequest().setJobIds("job2")).get();
        }
    }

    public void testCachedQueryIsAnsweredFromThePluginQueryCacheTheSecondTime() throws Exception {
        client().admin().indices().prepareCreate("employees").setMapping("company_id", "type=keyword").get();
        // Refresh policy true makes the documents searchable once the bulk returns.
        BulkRequestBuilder bulk = client().prepareBulk("employees").setRefreshPolicy("true");
        // i % 3 spreads 12,000 documents over c0, c1 and c2, 4,000 each, which is the hit count
        // asserted for c1.
        for (int i = 0; i < 12_000; i++) {
            bulk.add(client().prepareIndex().setSource("company_id", "c" + (i % 3)));
        }
        assertFalse(bulk.get().hasFailures());
        // Force merging to one segment leaves a single per-segment cache entry, so the second run
        // can add exactly one hit.
        client().admin().indices().prepareForceMerge("employees").setMaxNumSegments(1).get();
        client().admin().indices().prepareRefresh("employees").get();
        // The first run fills the plugin's query cache and the second is answered from it.
        for (int run = 0; run < 2; run++) {
            SearchResponse response = client().prepareSearch("employees").setQuery(QueryBuilders.boolQuery()
                    .filter(new CachedQueryBuilder(QueryBuilders.termQuery("company_id", "c1")))).get();
            try {
                assertEquals(4000, response.getHits().getTotalHits().value);
            } finally {
                response.decRef();
            }
        }
        // The node stats come from the only node, whose query cache must report that single hit.
        assertEquals(1, client().execute(NodeStatsAction.INSTANCE, new NodesStatsRequest().all()).get().getNodes().get(0)
                .getQueryCacheStats().getHitCount());
    }
}
