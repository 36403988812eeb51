/*
 * Starts a single-node cluster with the platform plugin and two keyword-mapped indices: companies
 * with c1 and c2, and people with one person in c1. The plugin's REST handlers are then driven
 * directly with fake requests. Handler tests go through send, which waits until the channel holds
 * one response or error and returns it. Explain responses are parsed into maps and read by
 * ObjectPath. The remaining tests call the query-tree rewriters directly: tree building,
 * expression normalization, match and single-child simplification, and filter normalization.
 * tearDown waits until no search context is active, so a test that leaves one open fails there.
 */
package io.siren.federate.core.planner;

import io.siren.federate.core.SirenPlatformPlugin;
import io.siren.federate.core.planner.plan.ExpressionNormalizer;
import io.siren.federate.core.planner.plan.MatchSimplifier;
import io.siren.federate.core.planner.plan.QueryTreeBuilder;
import io.siren.federate.core.planner.plan.SingleChildUnwrapper;
import io.siren.federate.core.pit.PlannerSearchRestHandler;
import io.siren.federate.core.pit.ExplainRestHandler;
import io.siren.federate.core.pit.PitRestHandler;
import io.siren.federate.core.planner.sql.logical.FilterNormalizer;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MatchNoneQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.search.SearchService;
import org.elasticsearch.test.ESSingleNodeTestCase;
import org.elasticsearch.test.rest.FakeRestChannel;
import org.elasticsearch.test.rest.FakeRestRequest;
import org.elasticsearch.xcontent.NamedXContentRegistry;
import org.elasticsearch.xcontent.ObjectPath;
import org.elasticsearch.xcontent.XContentType;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;

/**
 * The planner search and its plan, through the entry plug-in's REST handlers: a search of one index whose
 * query joins a second index.
 */
public class PlannerSearchTests extends ESSingleNodeTestCase {

    /**
     * Searched documents are kept when their id matches a company_id of the people documents found
     * by the inner match_all. Tests derive variants from this text by string replacement and
     * substring, so its exact spelling matters.
     */
    private static final String JOIN = """
        {"query": {"join": {"indices": ["people"], "on": ["id", "company_id"],
                            "request": {"query": {"match_all": {}}}}}}""";

    @Override
    protected Collection<Class<? extends Plugin>> getPlugins() {
        return List.of(SirenPlatformPlugin.class);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
        // createIndex takes the type and then field and mapping pairs, so every field of both
        // indices is a keyword.
        createIndex("companies", Settings.EMPTY, "_doc", "id", "type=keyword", "name", "type=keyword");
        createIndex("people", Settings.EMPTY, "_doc", "name", "type=keyword", "company_id", "type=keyword");
        client().prepareIndex("companies").setId("c1").setSource("id", "c1", "name", "Acme").get();
        client().prepareIndex("companies").setId("c2").setSource("id", "c2", "name", "Initech").get();
        // c2 has no person pointing at it.
        client().prepareIndex("people").setId("p1").setSource("name", "Ann", "company_id", "c1").get();
        // The refresh makes the documents searchable before any test runs.
        client().admin().indices().prepareRefresh("companies", "people").get();
    }

    @Override
    public void tearDown() throws Exception {
        // a job's locks are released once it ends, after its answer
        assertBusy(() -> assertEquals(0, getInstanceFromNode(SearchService.class).getActiveContexts()));
        super.tearDown();
    }

    private RestResponse send(BaseRestHandler handler, String path) throws Exception {
        // The fake request does not parse parameters from its path, so the index is passed as a
        // request parameter as well.
        return send(handler, RestRequest.Method.POST, path, Map.of("index", "companies"), JOIN);
    }

    private RestResponse send(BaseRestHandler handler, RestRequest.Method method, String path, Map<String, String> params, String body)
            throws Exception {
        FakeRestRequest request = new FakeRestRequest.Builder(getInstanceFromNode(NamedXContentRegistry.class))
                .withMethod(method).withPath(path).withParams(params)
                .withContent(body == null ? null : new BytesArray(body), XContentType.JSON).build();
        // Detailed errors are on, so error bodies carry the reasons some tests check.
        FakeRestChannel channel = new FakeRestChannel(request, true, 1);
        handler.handleRequest(request, channel, getInstanceFromNode(NodeClient.class));
        // A handler may answer from another thread, so this waits until exactly one response or
        // error has been sent before reading it.
        assertBusy(() -> assertEquals(1, channel.responses().get() + channel.errors().get()));
        return channel.capturedResponse();
    }

    public void testJoinSearchIsRefusedWithoutALicense() throws Exception {
        RestResponse response = send(new PlannerSearchRestHandler(f -> true), "/companies/_siren/search");
        // The licence sets the planner's session pool; the stand-in accepts no licence, so the pool holds none.
        assertEquals(RestStatus.TOO_MANY_REQUESTS, response.status());
        assertTrue(response.content().utf8ToString(), response.content().utf8ToString().contains("the session pool is full: [0] sessions"));
    }

    public void testJoinIsPlanned() throws Exception {
        RestResponse response = send(new ExplainRestHandler(), "/companies/_siren/explain");
        assertEquals(response.content().utf8ToString(), RestStatus.OK, response.status());
        Map<String, Object> plan = XContentHelper.convertToMap(response.content(), false, XContentType.JSON).v2();
        // The joined index is searched first for its join keys; the searched index then keeps the docs whose id is one of them.
        Map<String, Object> root = ObjectPath.eval("plan", plan);
        assertEquals("ScanRel", root.get("type"));
        assertThat((String) root.get("request"), containsString("indices=[companies]"));
        // The semi-join filters companies on id, the first key of on.
        assertThat((String) root.get("request"), containsString("\"hash_semi_join\":{\"field\":\"id\""));
        List<Map<String, Object>> children = ObjectPath.eval("children", root);
        assertEquals(1, children.size());
        // The people search is the only child, and its row type carries company_id, the key it
        // feeds into the semi-join.
        assertEquals("SearchRel2", children.get(0).get("type"));
        assertThat((String) children.get(0).get("request"), containsString("indices=[people]"));
        assertThat(children.get(0).get("row_type").toString(), containsString("company_id"));
        // the job's locks are released once it ends, after its answer
        assertBusy(() -> assertEquals(0, getInstanceFromNode(SearchService.class).getActiveContexts()));
    }

    public void testHashJoinIsPlannedOnItsKeyColumns() throws Exception {
        RestResponse response = send(new ExplainRestHandler(), RestRequest.Method.POST, "/companies/_siren/explain",
                Map.of("index", "companies"), JOIN.replace("\"on\"", "\"type\": \"HASH_JOIN\", \"on\""));
        assertEquals(response.content().utf8ToString(), RestStatus.OK, response.status());
        // plan.children.0 is the first child of the root, the join itself.
        Map<String, Object> join = ObjectPath.eval("plan.children.0", XContentHelper.convertToMap(response.content(), false,
                XContentType.JSON).v2());
        // id and company_id follow the four internal columns of each side
        assertThat((String) join.get("request"), containsString("condition=JoinCondition{EQ, left=4, right=4}"));
    }

    public void testPlanGraphEscapesTheRequestText() throws Exception {
        RestResponse response = send(new ExplainRestHandler(), RestRequest.Method.POST, "/companies/_siren/explain",
                Map.of("index", "companies"), JOIN.replace("{\"match_all\": {}}", "{\"term\": {\"name\": \"A&B\"}}"));
        assertEquals(response.content().utf8ToString(), RestStatus.OK, response.status());
        // dot holds the plan as a DOT graph, with each node's request in its label.
        String dot = ObjectPath.eval("dot", XContentHelper.convertToMap(response.content(), false, XContentType.JSON).v2());
        // the request text sits in an HTML-like label, where a bare & or < makes the graph invalid
        assertThat(dot, containsString("A&amp;B"));
    }

    public void testPlanGraphEscapesTheIndexNames() throws Exception {
        // An index name with an ampersand, which must be escaped the same way when it shows up in
        // the graph.
        createIndex("people&co", Settings.EMPTY, "_doc", "company_id", "type=keyword");
        RestResponse response = send(new ExplainRestHandler(), RestRequest.Method.POST, "/companies/_siren/explain",
                Map.of("index", "companies"), JOIN.replace("[\"people\"]", "[\"people&co\"]"));
        assertEquals(response.content().utf8ToString(), RestStatus.OK, response.status());
        String dot = ObjectPath.eval("dot", XContentHelper.convertToMap(response.content(), false, XContentType.JSON).v2());
        assertThat(dot, containsString("people&amp;co"));
        // The raw name must not appear anywhere, so no label is left unescaped.
        assertThat(dot, not(containsString("people&co")));
    }

    public void testPlanKeepsEveryDocumentTheQueryMatches() throws Exception {
        // The acme alias filters companies to name Acme.
        indicesAdmin().prepareAliases().addAlias("companies", "acme", QueryBuilders.termQuery("name", "Acme")).get();
        // The alias is searched together with people, whose documents the alias filter must not
        // remove.
        RestResponse response = send(new ExplainRestHandler(), RestRequest.Method.POST, "/acme,people/_siren/explain",
                Map.of("index", "acme,people"), "{\"query\": {\"match_all\": {}}}");
        assertEquals(response.content().utf8ToString(), RestStatus.OK, response.status());
        // the alias filter holds for companies alone
        assertThat(ObjectPath.eval("plan.request", XContentHelper.convertToMap(response.content(), false, XContentType.JSON).v2()),
                containsString("{\"term\":{\"_index\":{\"value\":\"people\"}}}"));
    }

    public void testNegatedNestedBoolIsNotFlattened() {
        // not (Ann and c1) keeps its nested bool: lifting its clauses would lose the negation
        QueryBuilder inner = QueryBuilders.boolQuery().must(QueryBuilders.termQuery("name", "Ann"))
                .must(QueryBuilders.termQuery("company_id", "c1"));
        // The tree built from the query is normalized and handed back as a bool query.
        QueryBuilder normalized = ExpressionNormalizer.normalize(new QueryTreeBuilder().build(QueryBuilders.boolQuery().mustNot(inner)));
        List<QueryBuilder> mustNot = ((BoolQueryBuilder) normalized).mustNot();
        // Exactly one must_not clause remains, and it holds the two original terms, compared as
        // sets because their order may change.
        assertEquals(normalized.toString(), 1, mustNot.size());
        assertEquals(Set.copyOf(((BoolQueryBuilder) inner).must()), Set.copyOf(((BoolQueryBuilder) mustNot.get(0)).must()));
    }

    public void testNegatedMatchNoneDoesNotEmptyAConjunction() {
        // not match_none matches every document, so the term still filters
        assertThat(Strings.toString(ExpressionNormalizer.toQueryBuilder(new QueryTreeBuilder().build(QueryBuilders.boolQuery()
                .filter(QueryBuilders.termQuery("name", "Acme")).mustNot(new MatchNoneQueryBuilder())).accept(new MatchSimplifier()))),
                containsString("Acme"));
    }

    public void testNegatedMatchAllDoesNotDecideADisjunction() {
        // should (Acme, not match_all): not match_all matches no document, so Acme still decides
        assertThat(Strings.toString(ExpressionNormalizer.toQueryBuilder(new QueryTreeBuilder().build(QueryBuilders.boolQuery()
                .should(QueryBuilders.termQuery("name", "Acme")).should(QueryBuilders.boolQuery().mustNot(QueryBuilders.matchAllQuery())))
                .accept(new SingleChildUnwrapper()).accept(new MatchSimplifier()))), containsString("Acme"));
    }

    public void testFilterKeepsNegatedMatchAllAndMatchNone() {
        // not match_all matches no document and not match_none every one, so neither may be dropped
        String conjunction = Strings.toString(ExpressionNormalizer.toQueryBuilder(FilterNormalizer.normalize(new QueryTreeBuilder().build(
                QueryBuilders.boolQuery().filter(QueryBuilders.termQuery("name", "Acme")).mustNot(QueryBuilders.matchAllQuery())), Set.of())));
        // Dropping not match_all would leave the filter keeping Acme documents instead of none.
        assertThat(conjunction, containsString("match_all"));
        String disjunction = Strings.toString(ExpressionNormalizer.toQueryBuilder(FilterNormalizer.normalize(new QueryTreeBuilder().build(
                QueryBuilders.boolQuery().should(QueryBuilders.termQuery("name", "Acme"))
                        .should(QueryBuilders.boolQuery().mustNot(new MatchNoneQueryBuilder()))), Set.of())));
        // Dropping not match_none would leave the disjunction matching only Acme instead of every
        // document.
        assertThat(disjunction, containsString("match_none"));
    }

    public void testJoinRewriteKeepsTheQueriesAroundIt() throws Exception {
        RestResponse response = send(new ExplainRestHandler(), RestRequest.Method.POST, "/companies/_siren/explain",
                Map.of("index", "companies"), """
                {"query": {"dis_max": {"tie_breaker": 0.7, "queries": [{"nested": {"path": "x", "ignore_unmapped": true,
                    "_name": "nq", "query": %s}}]}}}""".formatted(JOIN.substring(10, JOIN.length() - 1)));
        assertEquals(response.content().utf8ToString(), RestStatus.OK, response.status());
        String request = ObjectPath.eval("plan.request", XContentHelper.convertToMap(response.content(), false, XContentType.JSON).v2());
        // The dis_max tie breaker and the nested query's name must survive the rewrite of the join
        // inside them.
        assertThat(request, containsString("\"tie_breaker\":0.7"));
        assertThat(request, containsString("\"_name\":\"nq\""));
    }

    public void testNegatedDisMaxClauseKeepsItsNegation() {
        // the bool's single must_not clause is lifted into the dis_max clause, which has no must_not of its own
        assertThat(Strings.toString(ExpressionNormalizer.normalize(new QueryTreeBuilder().build(QueryBuilders.disMaxQuery()
                .add(QueryBuilders.boolQuery().mustNot(QueryBuilders.termQuery("name", "Acme")))))), containsString("must_not"));
    }

    public void testPreFilterOfANegatedRuntimeFieldQueryKeepsItsDocuments() {
        // not (name = Acme or rt = x), on the runtime field rt that a shard cannot check
        String filter = Strings.toString(ExpressionNormalizer.toQueryBuilder(FilterNormalizer.normalize(new QueryTreeBuilder().build(
                QueryBuilders.boolQuery().mustNot(QueryBuilders.boolQuery().should(QueryBuilders.termQuery("name", "Acme"))
                        .should(QueryBuilders.termQuery("rt", "x")))), Set.of("rt"))));
        // rt = x taken as match_all under the negation would leave the filter matching no document at all
        assertFalse(filter, filter.contains("match_all"));
    }

    public void testJoinIsPlannedUnderTheClusterKeepAlive() throws Exception {
        // a maximum keep-alive below the built-in default of 5m: the join's locks must take the cluster's default
        clusterAdmin().prepareUpdateSettings()
                .setPersistentSettings(Settings.builder().put("search.default_keep_alive", "30s").put("search.max_keep_alive", "1m")).get();
        try {
            RestResponse response = send(new ExplainRestHandler(), "/companies/_siren/explain");
            assertEquals(response.content().utf8ToString(), RestStatus.OK, response.status());
        } finally {
            // The settings are reset in finally, so later tests run under the defaults again.
            clusterAdmin().prepareUpdateSettings()
                    .setPersistentSettings(Settings.builder().putNull("search.default_keep_alive").putNull("search.max_keep_alive")).get();
        }
    }

    public void testPagedJoinIsPlannedUnlessItProjectsThenThePointInTimeIsClosed() throws Exception {
        RestResponse response = send(new PitRestHandler(), RestRequest.Method.POST, "/companies/siren/_pit",
                Map.of("index", "companies", "keep_alive", "1m"), null);
        assertEquals(response.content().utf8ToString(), RestStatus.OK, response.status());
        String pitId = ObjectPath.eval("id", XContentHelper.convertToMap(response.content(), false, XContentType.JSON).v2());
        assertEquals(1, getInstanceFromNode(SearchService.class).getActiveContexts());

        // A paged join that projects a field of the joined index is refused; the same join without projection plans.
        response = send(new ExplainRestHandler(), RestRequest.Method.POST, "/_siren/explain", Map.of(), "{\"pit\": {\"id\": \""
                + pitId + "\"}, " + JOIN.substring(1).replace("\"request\": {", "\"request\": {\"project\": [\"name\"], "));
        // Only the error text is checked, not the status.
        assertThat(response.content().utf8ToString(), containsString("Unable to paginate a search with a project clause."));

        // The request names no index: the point in time gives it.
        response = send(new ExplainRestHandler(), RestRequest.Method.POST, "/_siren/explain", Map.of(),
                "{\"pit\": {\"id\": \"" + pitId + "\"}, \"sort\": [{\"id\": \"asc\"}], " + JOIN.substring(1));
        assertEquals(response.content().utf8ToString(), RestStatus.OK, response.status());
        Map<String, Object> plan = XContentHelper.convertToMap(response.content(), false, XContentType.JSON).v2();
        assertThat(ObjectPath.eval("plan.request", plan), containsString("indices=[companies]"));
        // the job's own locks on the joined index are released once it ends, after its answer
        assertBusy(() -> assertEquals(1, getInstanceFromNode(SearchService.class).getActiveContexts()));

        // Closing the point in time with DELETE releases its context and brings the count to zero,
        // which tearDown also checks.
        response = send(new PitRestHandler(), RestRequest.Method.DELETE, "/siren/_pit", Map.of(), "{\"id\": \"" + pitId + "\"}");
        assertEquals(response.content().utf8ToString(), RestStatus.OK, response.status());
        assertBusy(() -> assertEquals(0, getInstanceFromNode(SearchService.class).getActiveContexts()));
    }
}
