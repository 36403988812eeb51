/*
 * Collects security-related values for indices from the current thread context. Each of four named
 * headers is decoded with HeaderCodec into a map from index name to a set of strings, and the
 * strings for the requested indices are gathered into one set. If the transient
 * "_indices_permissions" value is present, its string form is added too. getSecurityFields first
 * expands index expressions to concrete names against the current cluster state, while
 * addSecurityFields takes a single concrete index and adds into the caller's set.
 */
package io.siren.federate.core.planner.schema;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.threadpool.ThreadPool;

import io.siren.federate.core.util.HeaderCodec;

public final class IndexHeaderResolver {

    private final ThreadPool threadPool;
    private final ClusterService clusterService;
    private final IndexNameExpressionResolver indexNameExpressionResolver;

    public IndexHeaderResolver(
            final ThreadPool threadPool,
            final ClusterService clusterService,
            final IndexNameExpressionResolver indexNameExpressionResolver) {
        this.threadPool = threadPool;
        this.clusterService = clusterService;
        this.indexNameExpressionResolver = indexNameExpressionResolver;
    }

    @Nullable
    @Deprecated
    public Set<String> getSecurityFields(final String[] indices) {
        // Returns null when no header is set or matches a resolved index and no permissions
        // transient exists; otherwise the set mixes header values and the permissions string.
        final Set<String> data = new HashSet<>();
        collectHeaderValues("_sg_dls_query", data, indices);
        collectHeaderValues("_sg_fls_fields", data, indices);
        collectHeaderValues("_opendistro_security_dls_query", data, indices);
        collectHeaderValues("_opendistro_security_fls_fields", data, indices);
        addPermissions(data);
        if (data.isEmpty()) {
            return null;
        }
        return data;
    }

    @Nullable
    public void addSecurityFields(Set<String> headers, String concreteIndex) {
        collectHeaderValue("_sg_dls_query", headers, concreteIndex);
        collectHeaderValue("_sg_fls_fields", headers, concreteIndex);
        collectHeaderValue("_opendistro_security_dls_query", headers, concreteIndex);
        collectHeaderValue("_opendistro_security_fls_fields", headers, concreteIndex);
        addPermissions(headers);
    }

    private String[] resolveConcreteIndices(final String[] indices) {
        // Lenient options: indices that do not exist are ignored, and wildcards expand to open
        // indices only.
        final IndicesOptions indicesOptions = IndicesOptions.lenientExpandOpen();
        final ClusterState clusterState = clusterService.state();
        return indexNameExpressionResolver.concreteIndexNames(clusterState, indicesOptions, indices);
    }

    private void collectHeaderValues(final String header, final Set<String> data, final String[] indices) {
        // A missing header contributes nothing.
        final String base64 = threadPool.getThreadContext().getHeader(header);
        if (base64 == null) {
            return;
        }
        final Map<String, Set<String>> patternToQuery = (Map) HeaderCodec.decode(base64);
        // Supplying the existing set to collect makes the stream add directly into data instead of
        // building a new set.
        Arrays.stream(resolveConcreteIndices(indices))
                // concrete indices without an entry in the header are skipped
                .map(patternToQuery::get).filter(Objects::nonNull).flatMap(Collection::stream)
                .collect(() -> data, Set::add, Set::addAll);
    }

    private void collectHeaderValue(final String header, final Set<String> headers, final String concreteIndex) {
        final String base64 = threadPool.getThreadContext().getHeader(header);
        if (base64 == null) {
            return;
        }
        final Map<String, Set<String>> patternToQuery = (Map) HeaderCodec.decode(base64);
        // Unlike collectHeaderValues, no index resolution happens here: concreteIndex must match a
        // map key exactly, and null entries in its set are dropped.
        if (!patternToQuery.containsKey(concreteIndex)) {
            return;
        }
        patternToQuery.get(concreteIndex).stream().filter(Objects::nonNull).collect(() -> headers, Set::add, Set::addAll);
    }

    private void addPermissions(final Set<String> data) {
        // Any non-null permissions object adds exactly one entry, its toString form.
        final Object perms = threadPool.getThreadContext().getTransient("_indices_permissions");
        if (perms != null) {
            data.add(perms.toString());
        }
    }
}
