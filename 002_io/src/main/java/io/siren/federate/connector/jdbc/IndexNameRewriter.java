/*
 * Rewrites the index names of a search request, including requests nested in join queries, to the
 * remote names of virtual indices. rewriteIndices runs two visitors in sequence. IndexCollector
 * first gathers every index name: join requests during the walk, then the top-level request's own
 * indices. The gathered list is resolved in a single VirtualIndexResolver call. IndexReplacer then
 * walks the same tree and writes replacements into each indices array. The replacer's mapping
 * field is only set between the two passes, so collection must finish before replacing starts.
 */
package io.siren.federate.connector.jdbc;

import io.siren.federate.connector.virtualindex2.VirtualIndex;
import io.siren.federate.connector.virtualindex2.VirtualIndexResolver;
import io.siren.federate.connector.Pair;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.plan.QueryVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.elasticsearch.action.search.SearchRequest;

public class IndexNameRewriter {
    private final VirtualIndexResolver virtualIndexResolver;

    public IndexNameRewriter(VirtualIndexResolver virtualIndexResolver) {
        this.virtualIndexResolver = virtualIndexResolver;
    }

    public void rewriteIndices(final SearchRequest request) {
        final IndexCollector collectIndices = new IndexCollector();
        final IndexReplacer replaceIndices = new IndexReplacer();
        collectIndices.visitSearch(request);
        // The top-level indices are appended after the walk; this is a plain list, so repeated
        // names stay repeated.
        Collections.addAll(collectIndices.collectedIndices, request.indices());
        replaceIndices.indexMappings = virtualIndexResolver.resolveIndices(collectIndices.collectedIndices);
        replaceIndices.visitSearch(request);
    }

    private class IndexCollector implements QueryVisitor {
        private final List<String> collectedIndices;

        private IndexCollector() {
            this.collectedIndices = new ArrayList<>();
        }

        @Override
        public void visitJoin(final JoinQueryBuilder joinQueryBuilder) {
            for (final String index : joinQueryBuilder.getSearchRequest().indices()) {
                this.collectedIndices.add(index);
            }
            visitSearch(joinQueryBuilder.getSearchRequest());
        }
    }

    private class IndexReplacer implements QueryVisitor {
        private Map<String, VirtualIndex> indexMappings;

        @Override
        public void visitSearch(final SearchRequest request) {
            replaceIndexNames(request.indices());
            QueryVisitor.super.visitSearch(request);
        }

        @Override
        public void visitJoin(final JoinQueryBuilder joinQueryBuilder) {
            replaceIndexNames(joinQueryBuilder.getSearchRequest().indices());
            // Calls the interface's default visitSearch rather than the override, so the join's
            // indices are not passed through replaceIndexNames a second time.
            QueryVisitor.super.visitSearch(joinQueryBuilder.getSearchRequest());
        }

        private void replaceIndexNames(final String[] indices) {
            for (int i = 0; i < indices.length; i++) {
                final Pair<String, String> indexIdentifier = VirtualIndexResolver.parseIndexName(indices[i]);
                // The lookup uses the parsed name's first part; names that are absent from the
                // mapping are left as they were.
                final VirtualIndex remoteIndex = indexMappings.get(indexIdentifier.first());
                if (remoteIndex != null) {
                    // A non-null second part of the parsed name takes precedence over the virtual
                    // index's remote name; either way, the replacement is written into the array
                    // returned by indices().
                    indices[i] = Optional.ofNullable(indexIdentifier.second()).orElse(remoteIndex.getRemoteIndexName());
                }
            }
        }
    }
}
