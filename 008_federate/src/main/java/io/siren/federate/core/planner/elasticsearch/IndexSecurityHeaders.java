package io.siren.federate.core.planner.elasticsearch;

import io.siren.federate.core.util.HeaderCodec;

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

/**
 * Encapsulates locally defined security headers and dataspace headers
 */
public final class IndexSecurityHeaders {

    /** Security plugin header storing field level security permissions */
    public static final String FLS_FIELDS_HEADER = "_sg_fls_fields";

    /** Security plugin header storing field masked permissions */
    public static final String MASKED_FIELDS_HEADER = "_sg_masked_fields";

    /** Security plugin header storing restricted query */
    public static final String DLS_QUERY_HEADER = "_opendistro_security_dls_query";

    /** Security plugin header storing field level security permissions */
    public static final String OD_FLS_FIELDS_HEADER = "_opendistro_security_fls_fields";

    /** Security plugin header storing field masked permissions */
    public static final String OD_MASKED_FIELDS_HEADER = "_opendistro_security_masked_fields";

    /** Security plugin header storing restricted query */
    public static final String SG_DLS_QUERY_HEADER = "_sg_dls_query";

    /** Header to identify a request */
    public static final String OPAQUE_ID_HEADER = "X-Opaque-Id";

    /** Prefix included in OPAQUE_ID_HEADER in case dataspaces are used. */
    public static final String DATASPACE_PREFIX = "DS1";

    private final ThreadPool threadPool;
    private final ClusterService clusterService;
    private final IndexNameExpressionResolver indexNameResolver;

    public IndexSecurityHeaders(ThreadPool threadPool, ClusterService clusterService,
                                IndexNameExpressionResolver indexNameExpressionResolver) {
        this.threadPool = threadPool;
        this.clusterService = clusterService;
        this.indexNameResolver = indexNameExpressionResolver;
    }

    /**
     * Build header values from locally defined threadcontext settings for specified indices.
     *
     * @param indices
     *        One or more indices names
     * @return
     *        Security context headers values or null if there are no headers for the supplied indices
     */
    @Deprecated
    @Nullable
    public Set<String> headersForIndices(String[] indices) {

        // Values from all resolved indices go into one set. The method returns null instead of an
        // empty set.
        Set<String> headers = new HashSet<>();

        String[] concreteIndices = resolveConcreteIndices(indices);
        for (String index : concreteIndices) {
            addIndexHeaders(headers, index);
        }

        if (headers.isEmpty()) {
            return null;
        }

        return headers;
    }

    /**
     * Adds to the caller's set, so values from earlier calls persist. Duplicates collapse because
     * the target is a set.
     */
    public void addIndexHeaders(Set<String> headers, String concreteIndex) {
        // Add index specific restriction headers for the index
        addHeaderValues(SG_DLS_QUERY_HEADER, headers, concreteIndex);
        addHeaderValues(FLS_FIELDS_HEADER, headers, concreteIndex);
        addHeaderValues(DLS_QUERY_HEADER, headers, concreteIndex);
        addHeaderValues(OD_FLS_FIELDS_HEADER, headers, concreteIndex);
        addHeaderValues(MASKED_FIELDS_HEADER, headers, concreteIndex);
        addHeaderValues(OD_MASKED_FIELDS_HEADER, headers, concreteIndex);
        addIndicesPermissions(headers);
        // The check covers the whole set, including values from earlier indices, so the dataspace
        // value is never added to an empty set.
        if (headers.size() > 0) {
            addDataspaceHeader(headers);
        }
    }

    private String[] resolveConcreteIndices(String[] indices) {
        // Missing or closed indices are skipped instead of failing, and wildcards expand to open
        // indices only.
        IndicesOptions indicesOptions = IndicesOptions.lenientExpandOpen();
        return indexNameResolver.concreteIndexNames(clusterService.state(), indicesOptions, indices);
    }

    /**
     * Add dataspace header to constraints
     */
    private void addDataspaceHeader(Set<String> headers) {
        String header = threadPool.getThreadContext().getHeader(OPAQUE_ID_HEADER);
        // The only shape read is four comma-separated parts whose last part has three
        // dot-separated segments with a non-empty middle. Any other shape adds nothing.
        if (header != null && header.startsWith(DATASPACE_PREFIX)) {
            String headerParts[] = header.split(",");
            if (headerParts.length != 4) {
                return;
            }
            String jwsParts[] = headerParts[3].split("\\.");
            if (jwsParts.length != 3 || jwsParts[1].equals("")) {
                return;
            }
            String encodedDataspaceCodes;
            try {
                // The middle segment is decoded from Base64 and added as text. Invalid Base64 is
                // ignored and adds nothing.
                encodedDataspaceCodes = new String(Base64.getUrlDecoder().decode(jwsParts[1]), "UTF-8");
                headers.add(encodedDataspaceCodes);
            } catch (IllegalArgumentException | UnsupportedEncodingException e) { }
        }
    }

    private void addHeaderValues(String header, Set<String> headers, String concreteIndex) {
        String base64 = threadPool.getThreadContext().getHeader(header);
        if (base64 == null) { return; }
        // Keys are compared with the exact concrete index name, not matched as patterns. Null
        // values are dropped.
        Map<String, Set<String>> patternToQuery = (Map) HeaderCodec.decode(base64);
        if (patternToQuery.containsKey(concreteIndex)) {
            patternToQuery.get(concreteIndex).stream()
                    .filter(Objects::nonNull)
                    .forEach(headers::add);
        }
    }

    private void addIndicesPermissions(Set<String> data) {
        Object perms = threadPool.getThreadContext().getTransient("_indices_permissions");
        if (perms != null) {
            // The string form of the transient is what gets added.
            data.add(perms.toString());
        }
    }
}
