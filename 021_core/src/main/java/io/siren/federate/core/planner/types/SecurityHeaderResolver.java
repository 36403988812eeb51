/*
 * Collects, for given concrete indices, the values of security-related headers found in the
 * current thread context into one set of strings. Each header value is decoded by HeaderCodec into
 * a map from index name to values, and only the values listed under the exact concrete index name
 * are kept. The transient index permissions object, when present, is added as its string form, and
 * once the set holds anything, a payload decoded from the opaque id header is added as well.
 * resolveHeaders expands names or patterns to concrete indices first and returns null rather than
 * an empty set when nothing was found. All values share one set, so duplicates across headers and
 * indices collapse to one entry.
 */
package io.siren.federate.core.planner.types;

import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.threadpool.ThreadPool;

import io.siren.federate.core.support.HeaderCodec;

/**
 * Use this class to retrieve and resolve security headers that must be
 * attached to plugin request.
 */
public final class SecurityHeaderResolver {
    /**
     * Names of thread context headers whose values are maps from index names to values;
     * DATASPACE_PREFIX marks opaque ids that carry dataspace codes.
     */
    public static final String SG_FLS_FIELDS_HEADER = "_sg_fls_fields";
    public static final String SG_MASKED_FIELDS_HEADER = "_sg_masked_fields";
    public static final String OPENDISTRO_DLS_QUERY_HEADER = "_opendistro_security_dls_query";
    public static final String OPENDISTRO_FLS_FIELDS_HEADER = "_opendistro_security_fls_fields";
    public static final String OPENDISTRO_MASKED_FIELDS_HEADER = "_opendistro_security_masked_fields";
    public static final String SG_DLS_QUERY_HEADER = "_sg_dls_query";
    public static final String OPAQUE_ID_HEADER = "X-Opaque-Id";
    public static final String DATASPACE_PREFIX = "DS1";

    private final ThreadPool threadPool;
    private final ClusterService clusterService;
    private final IndexNameExpressionResolver nameResolver;

    public SecurityHeaderResolver(final ThreadPool threadPool,
                                  final ClusterService clusterService,
                                  final IndexNameExpressionResolver indexNameExpressionResolver) {
        this.threadPool = threadPool;
        this.clusterService = clusterService;
        this.nameResolver = indexNameExpressionResolver;
    }

    /**
     * In case of join queries we want to check for headers for all the underlying
     * indices
     * 
     * @param indices the index names or patterns to resolve
     * @return all the different values for all the underlying indices, in decoded
     *         form, or null if there are none
     */
    @Deprecated
    @Nullable
    public Set<String> resolveHeaders(final String[] indices) {
        final Set<String> headers = new HashSet<>();

        // Patterns are expanded before lookup because the header maps are keyed by concrete index
        // names, not by the patterns a request uses.
        final String[] concreteIndices = resolveConcreteIndices(indices);
        for (final String index : concreteIndices) {
            collectHeaders(headers, index);
        }

        if (headers.isEmpty()) {
            return null;
        } else {
            return headers;
        }
    }

    /**
     * Adds to the given set rather than returning one, so callers can gather several indices into
     * one set.
     */
    public void collectHeaders(Set<String> headers, String concreteIndex) {
        addHeaderValues(SG_DLS_QUERY_HEADER, headers, concreteIndex);
        addHeaderValues(SG_FLS_FIELDS_HEADER, headers, concreteIndex);
        addHeaderValues(OPENDISTRO_DLS_QUERY_HEADER, headers, concreteIndex);
        addHeaderValues(OPENDISTRO_FLS_FIELDS_HEADER, headers, concreteIndex);
        addHeaderValues(SG_MASKED_FIELDS_HEADER, headers, concreteIndex);
        addHeaderValues(OPENDISTRO_MASKED_FIELDS_HEADER, headers, concreteIndex);
        // The permissions value is added before the size check, so a permissions transient alone
        // is enough to trigger dataspace codes; the check also sees values gathered for earlier
        // indices in the same set.
        addPermissionsHeader(headers);
        if (headers.size() > 0) {
            addDataspaceCodes(headers);
        }
    }

    private String[] resolveConcreteIndices(final String[] indices) {
        // Lenient options skip names that do not exist and expand wildcards to open indices only,
        // so an unmatched pattern yields no indices instead of an error.
        final IndicesOptions indicesOptions = IndicesOptions.lenientExpandOpen();
        return nameResolver.concreteIndexNames(clusterService.state(), indicesOptions, indices);
    }

    // TODO: Add configurable dataspace prefix
    private void addDataspaceCodes(Set<String> headers) {
        // Expects exactly four comma-separated parts with a dot-separated JWS in the last one; for
        // DS1,a,b,h.p.s only p is decoded and added.
        final String header = threadPool.getThreadContext().getHeader(OPAQUE_ID_HEADER);

        if (header != null && header.startsWith(DATASPACE_PREFIX)) {
            final String[] headerParts = header.split(",");

            if (headerParts.length != 4) {
                return;
            }
            final String[] jwsParts = headerParts[3].split("\\.");

            // We expect the dataspace codes in the second part of the JWS. We check
            // that it's defined
            if (jwsParts.length != 3 || jwsParts[1].equals("")) {
               return;
            }

            // Payload decoding failures leave the set unchanged, and the UTF-8 charset is always
            // available in Java.
            try {
                final String encodedDataspaceCodes = new String(Base64.getUrlDecoder().decode(jwsParts[1]), "UTF-8");
                headers.add(encodedDataspaceCodes);
            } catch (IllegalArgumentException | UnsupportedEncodingException ex) {}
        }

    }

    private void addHeaderValues(final String header,
                                 final Set<String> headers,
                                 final String concreteIndex) {
        final String base64 = threadPool.getThreadContext().getHeader(header);
        if (base64 != null) {
            // Only values stored under the exact concrete index name are used; null entries in
            // that value set are skipped.
            final Map<String, Set<String>> patternToQuery = HeaderCodec.decode(base64);
            // only retrieve filter of underlying concrete index
            if (patternToQuery.containsKey(concreteIndex)) {
                patternToQuery.get(concreteIndex).stream().filter(Objects::nonNull)
                        .forEach(headers::add);
            }
        }
    }

    private void addPermissionsHeader(final Set<String> data) {
        // Set the context permissions, if present
        final Object perms = threadPool.getThreadContext().getTransient("_indices_permissions");
        if (perms != null) {
            data.add(perms.toString());
        }
    }
}
