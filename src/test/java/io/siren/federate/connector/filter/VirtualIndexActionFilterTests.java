/*
 * Checks how VirtualIndexActionFilter handles each kind of action on indices that the test
 * resolver reports as virtual. filterResolver replaces resolution with a fixed rule: a name
 * starting with vi becomes a virtual index over datasource ds and resource t, and any other name
 * is left unresolved. Each test calls apply with an action name and a request, then checks whether
 * the chain continued, the filter answered by itself, or the listener failed. Only the field-caps
 * test builds a filter with a client and thread pool; the shared filter has both null.
 */
package io.siren.federate.connector.filter;

import io.siren.federate.connector.virtualindex.VirtualIndex;
import io.siren.federate.connector.virtualindex.VirtualIndexResolver;
import io.siren.federate.connector.action.index.mappings.FieldCapabilitiesRequest2;
import io.siren.federate.core.action.fingerprint.FingerprintResponse;
import io.siren.federate.core.action.prefilter.PrefilterResponse;
import io.siren.federate.core.action.search.lock.CreateLockRequest;
import io.siren.federate.core.searchcontext.IndexFieldCapsResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.ActionType;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesRequest;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.PlainActionFuture;
import org.elasticsearch.test.ESTestCase;
import org.elasticsearch.test.client.NoOpNodeClient;
import org.elasticsearch.threadpool.TestThreadPool;

public class VirtualIndexActionFilterTests extends ESTestCase {

    /**
     * The shared filter has no client or thread pool, and every test that uses it expects the
     * chain to continue or the filter to answer directly.
     */
    private final VirtualIndexActionFilter filter = new VirtualIndexActionFilter(filterResolver(), null, null);

    private static VirtualIndexResolver filterResolver() {
        return new VirtualIndexResolver(null) {
            @Override
            public Map<String, VirtualIndex> resolve(String... indices) {
                Map<String, VirtualIndex> resolved = new HashMap<>();
                for (String index : indices) {
                    // Only names starting with vi become virtual; others such as logs are left out
                    // of the returned map.
                    if (index.startsWith("vi")) {
                        resolved.put(index, VirtualIndex.fromSource(index, Map.of("datasource", "ds", "resource", "t")).build());
                    }
                }
                return resolved;
            }
        };
    }

    public void testWritesToVirtualIndicesAreRefused() {
        // An index request on vi1 must throw ElasticsearchException; the chain lambda calls fail,
        // so reaching the chain would also fail the test.
        expectThrows(ElasticsearchException.class, () -> filter.apply(null, "indices:data/write/index", new IndexRequest("vi1"),
                new PlainActionFuture<ActionResponse>(), (task, action, request, listener) -> fail("must not proceed")));
    }

    public void testRequestsNamingAnElasticsearchIndexGoDownTheChain() {
        AtomicBoolean proceeded = new AtomicBoolean();
        // The search names vi1 and logs, and logs is not virtual, so the request continues down
        // the chain.
        filter.apply(null, "indices:data/read/search", new SearchRequest("vi1", "logs"), new PlainActionFuture<ActionResponse>(),
                (task, action, request, listener) -> proceeded.set(true));
        assertTrue(proceeded.get());
    }

    public void testPrefilterOnVirtualIndicesIsAnsweredWithTheirNames() throws Exception {
        PlainActionFuture<ActionResponse> future = new PlainActionFuture<>();
        // Both named indices are virtual, so the filter answers with a PrefilterResponse listing
        // them and never calls the chain.
        filter.apply(null, "indices:data/read/federate/planner/prefilter", new SearchRequest("vi1", "vi2"), future,
                (task, action, request, listener) -> fail("must not proceed"));
        assertEquals(Set.of("vi1", "vi2"), Set.of(((PrefilterResponse) future.get()).getIndices()));
    }

    public void testLockOnAVirtualIndexTakesItsResourceAndAPaginatedJoinIsRefused() {
        CreateLockRequest lock = new CreateLockRequest("vi1");
        AtomicBoolean proceeded = new AtomicBoolean();
        filter.apply(null, "indices:data/read/federate/search/lock/create", lock, new PlainActionFuture<ActionResponse>(),
                (task, action, request, listener) -> proceeded.set(true));
        assertTrue(proceeded.get());
        // The filter rewrites the lock request in place, replacing vi1 with its resource t, before
        // passing it on.
        assertArrayEquals(new String[] { "t" }, lock.indices());

        CreateLockRequest paginated = new CreateLockRequest("vi1", "logs");
        // The point-in-time cache flag marks the join as paginated, so with a virtual index among
        // the indices the listener gets a failure whose cause is an IllegalArgumentException.
        paginated.setInitPointInTimeCache(true);
        PlainActionFuture<ActionResponse> future = new PlainActionFuture<>();
        filter.apply(null, "indices:data/read/federate/search/lock/create", paginated, future,
                (task, action, request, listener) -> fail("must not proceed"));
        Exception e = expectThrows(Exception.class, future::get);
        assertTrue(e.getMessage(), e.getCause() instanceof IllegalArgumentException
                && e.getCause().getMessage().startsWith("Paginate a join on virtual indices is not supported"));
    }

    public void testFingerprintOfVirtualIndicesIsAnsweredWithoutReadingThem() throws Exception {
        PlainActionFuture<ActionResponse> future = new PlainActionFuture<>();
        filter.apply(null, "indices:data/read/federate/fingerprint", new SearchRequest("vi1"), future,
                (task, action, request, listener) -> fail("must not proceed"));
        // The answer must equal the fingerprint of an empty FingerprintResponse.
        assertEquals(FingerprintResponse.create().computeFingerprint(), ((FingerprintResponse) future.get()).computeFingerprint());
    }

    public void testFieldCapsOfOneVirtualIndexAreAskedOfTheConnectorAndNameItsDatasource() throws Exception {
        TestThreadPool threadPool = new TestThreadPool(getTestName());
        try {
            AtomicReference<ActionRequest> sent = new AtomicReference<>();
            // The client records the request it receives and answers at once with an empty field
            // map for vi1, so the listener runs before apply returns.
            NoOpNodeClient client = new NoOpNodeClient(threadPool) {
                @Override
                @SuppressWarnings("unchecked")
                public <Request extends ActionRequest, Response extends ActionResponse> void doExecute(
                        ActionType<Response> action, Request request, ActionListener<Response> listener) {
                    sent.set(request);
                    listener.onResponse((Response) new IndexFieldCapsResponse(new String[] { "vi1" }, Map.of()));
                }
            };
            AtomicReference<Object> response = new AtomicReference<>();
            // Response headers are read inside the listener, from the thread context in which the
            // filter set them.
            AtomicReference<Map<String, List<String>>> headers = new AtomicReference<>();
            new VirtualIndexActionFilter(filterResolver(), client, threadPool).apply(null, "indices:data/read/field_caps",
                    new FieldCapabilitiesRequest().indices("vi1").fields("name"), ActionListener.<ActionResponse>wrap(r -> {
                        response.set(r);
                        headers.set(threadPool.getThreadContext().getResponseHeaders());
                    }, e -> fail(e.toString())), (task, action, request, listener) -> fail("must not proceed"));
            // The filter sends a FieldCapabilitiesRequest2 that carries the same field list as the
            // original request.
            assertArrayEquals(new String[] { "name" }, ((FieldCapabilitiesRequest2) sent.get()).getFields());
            // The connector's IndexFieldCapsResponse is turned into a standard
            // FieldCapabilitiesResponse before it reaches the caller.
            assertTrue(response.get() instanceof FieldCapabilitiesResponse);
            // The response headers flag the answer as coming from a virtual index and name its
            // datasource, ds.
            assertEquals(List.of("1"), headers.get().get("Siren-Is-VirtualIndex"));
            assertEquals(List.of("ds"), headers.get().get("Siren-Datasource"));
        } finally {
            terminate(threadPool);
        }
    }
}
