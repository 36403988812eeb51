/*
 * Gathers the document- and field-level security values that a security plugin left in the current
 * thread context, so a search can be told apart by the restrictions it runs under. For each
 * concrete index, collectHeaders reads six Base64 headers that map index names to value sets and
 * keeps the values for that index. It then adds the permissions transient, and when anything was
 * found it also adds a value decoded from the opaque id. resolveHeaders first expands index
 * expressions against the current cluster state and then fills one set across all the resulting
 * indices.
 */
package io.siren.federate.core.planner.elasticsearch;

import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import io.siren.federate.core.util.HeaderCodec;

import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.threadpool.ThreadPool;

public final class DlsFlsHeaders {

    /**
     * Names of thread-context headers read by addHeaderValues; each value is decoded by
     * HeaderCodec into a map from index name to a set of strings.
     */
    public static final String SG_FLS_FIELDS_HEADER = "_sg_fls_fields";
    public static final String SG_MASKED_FIELDS_HEADER = "_sg_masked_fields";
    public static final String OPENDISTRO_DLS_QUERY_HEADER = "_opendistro_security_dls_query";
    public static final String OPENDISTRO_FLS_FIELDS_HEADER = "_opendistro_security_fls_fields";
    public static final String OPENDISTRO_MASKED_FIELDS_HEADER = "_opendistro_security_masked_fields";
    public static final String SG_DLS_QUERY_HEADER = "_sg_dls_query";
    public static final String OPAQUE_ID_HEADER = "X-Opaque-Id";
    /**
     * An opaque id must start with this prefix before addDataspaceHeader will parse it.
     */
    public static final String DATASPACE_PREFIX = "DS1";

    private final ThreadPool threadPool;
    private final ClusterService clusterService;
    private final IndexNameExpressionResolver indexNameResolver;

    public DlsFlsHeaders(ThreadPool threadPool, ClusterService clusterService, IndexNameExpressionResolver indexNameExpressionResolver) {
        this.threadPool = threadPool;
        this.clusterService = clusterService;
        this.indexNameResolver = indexNameExpressionResolver;
    }

    /**
     * Returns null instead of an empty set when no index yielded any value, so callers must handle
     * null.
     */
    @Nullable
    @Deprecated
    public Set<String> resolveHeaders(String[] indices) {
        final Set<String> headers = new HashSet<>();
        // Lenient, open-only expansion means unknown or closed indices drop out here instead of
        // failing the call.
        final String[] concreteIndices = resolveConcreteIndices(indices);
        for (String index : concreteIndices) {
            collectHeaders(headers, index);
        }

        if (headers.isEmpty()) {
            return null;
        }
        return headers;
    }

    /**
     * Adds into the caller's set, so values from earlier calls count toward the size check below;
     * duplicates collapse because it is a set.
     */
    public void collectHeaders(Set<String> headers, String concreteIndex) {
        addHeaderValues(SG_DLS_QUERY_HEADER, headers, concreteIndex);
        addHeaderValues(SG_FLS_FIELDS_HEADER, headers, concreteIndex);
        addHeaderValues(OPENDISTRO_DLS_QUERY_HEADER, headers, concreteIndex);
        addHeaderValues(OPENDISTRO_FLS_FIELDS_HEADER, headers, concreteIndex);
        addHeaderValues(SG_MASKED_FIELDS_HEADER, headers, concreteIndex);
        addHeaderValues(OPENDISTRO_MASKED_FIELDS_HEADER, headers, concreteIndex);
        addPermissionsHeader(headers);

        // The dataspace header is only added when other headers were collected
        if (headers.size() > 0) {
            addDataspaceHeader(headers);
        }
    }

    private String[] resolveConcreteIndices(String[] indices) {
        IndicesOptions indicesOptions = IndicesOptions.lenientExpandOpen();
        ClusterState clusterState = this.clusterService.state();
        return this.indexNameResolver.concreteIndexNames(clusterState, indicesOptions, indices);
    }

    private void addDataspaceHeader(Set<String> headers) {
        String header = this.threadPool.getThreadContext().getHeader(OPAQUE_ID_HEADER);
        if (header != null && header.startsWith(DATASPACE_PREFIX)) {
            // The opaque id must split into exactly four comma-separated parts; a value with three
            // or five parts adds nothing.
            String[] headerParts = header.split(",");
            if (headerParts.length != 4) {
                // Don't add anything.
                return;
            }
            // The fourth part is treated as a compact JWS: it needs three dot-separated segments
            // with a non-empty middle one, and only that middle payload segment is decoded.
            String[] jwsParts = headerParts[3].split("\\.");
            if (jwsParts.length != 3 || jwsParts[1].equals("")) {
                // Don't add anything.
                return;
            }
            try {
                // The payload is Base64url-decoded and added as UTF-8 text; malformed Base64
                // throws IllegalArgumentException, which is caught, so a bad opaque id just adds
                // nothing.
                String encodedDataspaceCodes = new String(Base64.getUrlDecoder().decode(jwsParts[1]), "UTF-8");
                headers.add(encodedDataspaceCodes);
            } catch (IllegalArgumentException | UnsupportedEncodingException e) {
                // Ignore.
            }
        }
    }

    private void addHeaderValues(String header, Set<String> headers, String concreteIndex) {
        String base64 = this.threadPool.getThreadContext().getHeader(header);
        if (base64 != null) {
            // Raw-type cast: the decoded object is used as a map of index name to string sets, and
            // keys are matched by exact index name, not as patterns.
            Map<String, Set<String>> patternToQuery = (Map) HeaderCodec.decode(base64);
            // Only add the query when it's for the right index.
            if (patternToQuery.containsKey(concreteIndex)) {
                patternToQuery.get(concreteIndex).stream()
                        .filter(Objects::nonNull)
                        .forEach(headers::add);
            }
        }
    }

    private void addPermissionsHeader(Set<String> data) {
        // A transient object rather than a header; its toString form is what enters the set.
        Object perms = this.threadPool.getThreadContext().getTransient("_indices_permissions");
        if (perms != null) {
            data.add(perms.toString());
        }
    }
}
