/*
 * Rewrites a search request in place so that each index name referring to a virtual index becomes
 * that virtual index's backing index name, including in search requests nested inside join
 * queries. It runs in two passes over the same query tree. A collector gathers names from the join
 * queries and the top-level request, the resolver maps them all in one call, and a replacer writes
 * the resolved names back into the indices arrays. The collector must finish first, because the
 * replacer's map comes from its result.
 */
package io.siren.federate.connector.remote;

import io.siren.federate.connector.virtualindex.VirtualIndex;
import io.siren.federate.connector.virtualindex.VirtualIndexResolver;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.join.PlanNodeImpl;
import io.siren.federate.core.planner.rewrite.QueryTreeVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;

public class VirtualIndexRewriter {

    private final VirtualIndexResolver virtualIndexResolver;

    public VirtualIndexRewriter(VirtualIndexResolver virtualIndexResolver) {
        this.virtualIndexResolver = virtualIndexResolver;
    }

    public void resolveVirtualIndices(SearchRequest request) {
        // A search without a query means match_all, as on any index; the visitors need a query.
        PlanNodeImpl.ensureQuery(request);
        IndicesCollector collectIndices = new IndicesCollector();
        IndicesReplacer replaceIndices = new IndicesReplacer();
        collectIndices.visitSearchRequest(request);
        // Top-level indices are appended after the tree walk. Duplicates are kept, and the
        // resolver receives the combined list.
        Collections.addAll(collectIndices.indices, request.indices());
        // Names the resolver does not return stay as they are during replacement.
        replaceIndices.virtualIndexes = virtualIndexResolver.resolve(collectIndices.indices.toArray(String[]::new));
        replaceIndices.visitSearchRequest(request);
    }

    /**
     * Only join queries contribute nested indices. Recursing into each join's own search request
     * also collects deeper joins.
     */
    private class IndicesCollector implements QueryTreeVisitor {

        private final List<String> indices = new ArrayList<>();

        @Override
        public void visitJoinQuery(JoinQueryBuilder joinQueryBuilder) {
            for (String index : joinQueryBuilder.getSearchRequest().indices()) {
                indices.add(index);
            }
            visitSearchRequest(joinQueryBuilder.getSearchRequest());
        }
    }

    private class IndicesReplacer implements QueryTreeVisitor {

        private Map<String, VirtualIndex> virtualIndexes;

        @Override
        public void visitSearchRequest(SearchRequest searchRequest) {
            // Entries of the indices array are replaced in place, and then the query tree is
            // walked for join queries.
            replaceIndexNames(searchRequest.indices());
            QueryTreeVisitor.super.visitSearchRequest(searchRequest);
        }

        @Override
        public void visitJoinQuery(JoinQueryBuilder joinQueryBuilder) {
            replaceIndexNames(joinQueryBuilder.getSearchRequest().indices());
            // This calls the interface default directly, because the nested indices were just
            // replaced above. Going through this class's visitSearchRequest would replace them a
            // second time.
            QueryTreeVisitor.super.visitSearchRequest(joinQueryBuilder.getSearchRequest());
        }

        private void replaceIndexNames(String[] indices) {
            for (int i = 0; i < indices.length; i++) {
                // Example: ["vi1", "logs"] with vi1 resolved to a backing index named
                // "remote-index" becomes ["remote-index", "logs"].
                VirtualIndex remoteIndex = virtualIndexes.get(indices[i]);
                if (remoteIndex != null) {
                    indices[i] = remoteIndex.getIndexName();
                }
            }
        }
    }
}
