/*
 * Replaces the index names of a search request, and of the requests nested in its join queries,
 * with remote names supplied by the virtual index resolver. It works in two passes: IndexCollector
 * walks the request and gathers the index names of every join request, the top-level names are
 * added, and the resolver maps them all in one call. IndexRewriter then walks the same request
 * again and overwrites each array entry found in that map. Names missing from the map stay as they
 * are.
 */
package io.siren.federate.connector.rewrite;

import io.siren.federate.connector.virtual.RemoteIndex;
import io.siren.federate.connector.virtual.VirtualIndexResolver;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.join.QueryVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;

public class RemoteIndexRewriter {

    private final VirtualIndexResolver resolver;

    public RemoteIndexRewriter(final VirtualIndexResolver virtualIndexResolver) {
        this.resolver = virtualIndexResolver;
    }

    public void rewriteIndices(final SearchRequest request) {
        final IndexCollector collectIndices = new IndexCollector();
        final IndexRewriter replaceIndices = new IndexRewriter();
        collectIndices.visitRequest(request);
        // The collector's visitJoin gathers only join request names, so the top-level names are
        // added here.
        Collections.addAll(collectIndices.collected, request.indices());
        // The map must be in place before the second pass, or rewriteNames would dereference null.
        replaceIndices.remoteIndexes = resolver.resolveRemoteIndices(collectIndices.collected);
        replaceIndices.visitRequest(request);
    }

    private class IndexCollector implements QueryVisitor {

        private final List<String> collected = new ArrayList<>();

        @Override
        public void visitJoin(final JoinQueryBuilder joinQueryBuilder) {
            for (final String index : joinQueryBuilder.getRequest().indices()) {
                collected.add(index);
            }
            // Continues into the join's own request so joins nested inside it are collected too.
            visitRequest(joinQueryBuilder.getRequest());
        }

    }

    private class IndexRewriter implements QueryVisitor {

        private Map<String, RemoteIndex> remoteIndexes;

        @Override
        public void visitRequest(final SearchRequest searchRequest) {
            rewriteNames(searchRequest.indices());
            QueryVisitor.super.visitRequest(searchRequest);
        }

        @Override
        public void visitJoin(final JoinQueryBuilder joinQueryBuilder) {
            rewriteNames(joinQueryBuilder.getRequest().indices());
            // Calls the default visitRequest rather than this class's override, because the names
            // of this request have just been rewritten and would otherwise be looked up a second
            // time.
            QueryVisitor.super.visitRequest(joinQueryBuilder.getRequest());
        }

        /**
         * For example, with a map holding "a" for a remote index named "r_a", the array ["a", "b"]
         * becomes ["r_a", "b"].
         */
        private void rewriteNames(final String[] indices) {
            for (int i = 0; i < indices.length; i++) {
                final RemoteIndex remoteIndex = remoteIndexes.get(indices[i]);
                if (remoteIndex != null) {
                    indices[i] = remoteIndex.getRemoteName();
                }
            }
        }
    }

}
