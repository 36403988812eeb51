/*
 * Checks three things about virtual indices. The first is how one is parsed from a stored source
 * map and survives a transport round trip. The second is how names are looked up in the custom
 * cluster metadata. The third is how a search request containing a join has its index names
 * rewritten. A mocked ClusterService returns hand-built cluster states, so the resolver sees
 * whatever metadata each test installs.
 */
package io.siren.federate.connector.virtualindex;

import io.siren.federate.connector.remote.VirtualIndexRewriter;
import io.siren.federate.core.index.query.JoinQueryBuilder;

import java.util.Map;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.metadata.Metadata;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.test.ESTestCase;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class VirtualIndicesTests extends ESTestCase {

    public void testStoredConfigurationIsReadAndSent() throws Exception {
        // The "datasource" entry becomes the datasource id and "resource" becomes the index name
        // that is read.
        VirtualIndex index = VirtualIndex.fromSource("vi", Map.of("datasource", "ds", "resource", "table", "datasource_type", "jdbc")).build();
        assertEquals("ds", index.getDatasourceId());
        assertEquals("table", index.getIndexName());
        BytesStreamOutput out = new BytesStreamOutput();
        index.writeTo(out);
        // The index is written to a stream and read back through the stream constructor, and the
        // result must compare equal to the original, so every field that equality checks must be
        // serialized.
        assertEquals(index, new VirtualIndex(out.bytes().streamInput()));
        // A datasource given as the integer 1 instead of a string is rejected with an
        // ElasticsearchException rather than being converted.
        expectThrows(ElasticsearchException.class, () -> VirtualIndex.fromSource("vi", Map.of("datasource", 1, "resource", "table")));
    }

    public void testResolverKeepsOnlyTheVirtualIndicesOfTheClusterState() {
        VirtualIndex index = VirtualIndex.fromSource("vi", Map.of("datasource", "ds", "resource", "table")).build();
        ClusterService clusterService = mock(ClusterService.class);
        // The first state carries no virtual index metadata at all. Resolving then gives an empty
        // map rather than an error.
        when(clusterService.state()).thenReturn(ClusterState.builder(ClusterName.DEFAULT).build());
        VirtualIndexResolver resolver = new VirtualIndexResolver(clusterService);
        assertEquals(Map.of(), resolver.resolve("vi"));
        when(clusterService.state()).thenReturn(ClusterState.builder(ClusterName.DEFAULT).metadata(Metadata.builder()
            .putCustom(ClusterMetadata.TYPE_NAME, new ClusterMetadata(Map.of("vi", index)))).build());
        // Only names registered in the metadata appear in the result, so "logs" adds nothing.
        assertEquals(Map.of("vi", index), resolver.resolve("logs", "vi", "v*"));
        // A null name array gives an empty map.
        assertEquals(Map.of(), resolver.resolve((String[]) null));
    }

    public void testAJoinOnAVirtualIndexIsRewrittenOnce() {
        // the virtual index "a" reads the remote index "b", which is also the name of a virtual index
        VirtualIndex a = VirtualIndex.fromSource("a", Map.of("datasource", "ds", "resource", "b")).build();
        // "b" is both the remote resource of "a" and a virtual index whose own resource is "c".
        // This lets the test catch a chain of rewrites.
        VirtualIndex b = VirtualIndex.fromSource("b", Map.of("datasource", "ds", "resource", "c")).build();
        ClusterService clusterService = mock(ClusterService.class);
        when(clusterService.state()).thenReturn(ClusterState.builder(ClusterName.DEFAULT).metadata(Metadata.builder()
            .putCustom(ClusterMetadata.TYPE_NAME, new ClusterMetadata(Map.of("a", a, "b", b)))).build());
        JoinQueryBuilder join = new JoinQueryBuilder().indices("a").setSourceQuery(QueryBuilders.matchAllQuery());
        SearchRequest request = new SearchRequest("b").source(new SearchSourceBuilder().query(join));
        new VirtualIndexRewriter(new VirtualIndexResolver(clusterService)).resolveVirtualIndices(request);
        assertArrayEquals(new String[] { "c" }, request.indices());
        // The outer request goes from "b" to "c". The join's inner request goes from "a" to "b"
        // and stops there, even though "b" is itself a virtual index. Each name is rewritten once.
        assertArrayEquals(new String[] { "b" }, join.getSearchRequest().indices());
    }
}
