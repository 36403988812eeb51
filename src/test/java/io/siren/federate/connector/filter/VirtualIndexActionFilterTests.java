package io.siren.federate.connector.filter;

import io.siren.federate.connector.virtualindex.VirtualIndex;
import io.siren.federate.connector.virtualindex.VirtualIndexResolver;
import io.siren.federate.core.action.prefilter.PrefilterResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.PlainActionFuture;
import org.elasticsearch.test.ESTestCase;

public class VirtualIndexActionFilterTests extends ESTestCase {

    private final VirtualIndexActionFilter filter = new VirtualIndexActionFilter(new VirtualIndexResolver(null) {
        @Override
        public Map<String, VirtualIndex> resolve(String... indices) {
            Map<String, VirtualIndex> resolved = new HashMap<>();
            for (String index : indices) {
                if (index.startsWith("vi")) {
                    resolved.put(index, VirtualIndex.fromSource(index, Map.of("datasource", "ds", "resource", "t")).build());
                }
            }
            return resolved;
        }
    }, null, null);

    public void testWritesToVirtualIndicesAreRefused() {
        expectThrows(ElasticsearchException.class, () -> filter.apply(null, "indices:data/write/index", new IndexRequest("vi1"),
                new PlainActionFuture<ActionResponse>(), (task, action, request, listener) -> fail("must not proceed")));
    }

    public void testRequestsNamingAnElasticsearchIndexGoDownTheChain() {
        AtomicBoolean proceeded = new AtomicBoolean();
        filter.apply(null, "indices:data/read/search", new SearchRequest("vi1", "logs"), new PlainActionFuture<ActionResponse>(),
                (task, action, request, listener) -> proceeded.set(true));
        assertTrue(proceeded.get());
    }

    public void testPrefilterOnVirtualIndicesIsAnsweredWithTheirNames() throws Exception {
        PlainActionFuture<ActionResponse> future = new PlainActionFuture<>();
        filter.apply(null, "indices:data/read/federate/planner/prefilter", new SearchRequest("vi1", "vi2"), future,
                (task, action, request, listener) -> fail("must not proceed"));
        assertEquals(Set.of("vi1", "vi2"), Set.of(((PrefilterResponse) future.get()).getIndices()));
    }
}
