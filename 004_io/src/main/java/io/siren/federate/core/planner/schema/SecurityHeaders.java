/*
 * Gathers values from four fixed security headers in the current thread context into one set of
 * strings. Each header, when present, holds Base64 that decodes to a map from index name to a set
 * of strings. The entries for the requested indices are merged into the set. The transient
 * "_indices_permissions" object, when present, is then added in its string form.
 * getSecurityHeaders first resolves index expressions against the cluster state, while
 * addSecurityHeaders looks up one index name exactly as given.
 */
package io.siren.federate.core.planner.schema;

import io.siren.federate.core.util.Base64Deserializer;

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

/**
 * Collects the security headers found in the thread context for a set of indices.
 */
public final class SecurityHeaders {

  private final ThreadPool threadPool;
  private final ClusterService clusterService;
  private final IndexNameExpressionResolver indexNameExpressionResolver;

  public SecurityHeaders(final ThreadPool threadPool,
                         final ClusterService clusterService,
                         final IndexNameExpressionResolver indexNameExpressionResolver) {
    this.threadPool = threadPool;
    this.clusterService = clusterService;
    this.indexNameExpressionResolver = indexNameExpressionResolver;
  }

  /**
   * Returns a set of security headers read from the thread context.
   *
   * @return null if no security header is found, otherwise the set of security headers, converted to string,
   *    for the given indices.
   */
  @Deprecated
  @Nullable
  public Set<String> getSecurityHeaders(final String[] indices) {
    // Values from all headers share one set, so a value that appears under several headers or
    // indices is kept once.
    final Set<String> data = new HashSet<>();
    collectHeaderValues("_sg_dls_query", data, indices);
    collectHeaderValues("_sg_fls_fields", data, indices);
    collectHeaderValues("_opendistro_security_dls_query", data, indices);
    collectHeaderValues("_opendistro_security_fls_fields", data, indices);

    addIndicesPermissions(data);

    // An empty set is reported as null, so callers must treat null as "no headers", not as an
    // error.
    if (data.isEmpty()) {
      return null;
    }
    return data;
  }

  @Nullable
  public void addSecurityHeaders(final Set<String> headers, final String concreteIndex) {
    collectHeaderValue("_sg_dls_query", headers, concreteIndex);
    collectHeaderValue("_sg_fls_fields", headers, concreteIndex);
    collectHeaderValue("_opendistro_security_dls_query", headers, concreteIndex);
    collectHeaderValue("_opendistro_security_fls_fields", headers, concreteIndex);
    addIndicesPermissions(headers);
  }

  private String[] resolveConcreteIndices(String[] indices) {
    // Lenient options with open-index expansion: names that match nothing are skipped rather than
    // raising an error, and wildcards expand to open indices only.
    IndicesOptions indicesOptions = IndicesOptions.lenientExpandOpen();
    ClusterState clusterState = clusterService.state();
    return indexNameExpressionResolver.concreteIndexNames(clusterState, indicesOptions, indices);
  }

  private void collectHeaderValues(final String header, final Set<String> data, final String[] indices) {
    final String base64 = threadPool.getThreadContext().getHeader(header);
    if (base64 != null) {
      // The unchecked cast assumes the decoded object is a map from index name to a set of
      // strings; any other shape fails later, when its entries are used.
      final Map<String, Set<String>> patternToQuery = (Map<String, Set<String>>) Base64Deserializer.deserialize(base64);
      // Resolution runs again for every header that is present, so one getSecurityHeaders call may
      // read the cluster state up to four times.
      Arrays.stream(resolveConcreteIndices(indices))
            .map(patternToQuery::get)
            .filter(Objects::nonNull)
            .flatMap(Collection::stream)
            .collect(()-> data, Set::add, Set::addAll);
    }
  }

  private void collectHeaderValue(final String header, final Set<String> headers, final String concreteIndex) {
    final String base64 = threadPool.getThreadContext().getHeader(header);
    if (base64 != null) {
      final Map<String, Set<String>> patternToQuery = (Map<String, Set<String>>) Base64Deserializer.deserialize(base64);
      // The containsKey check guards the get below; a missing index adds nothing instead of
      // failing on null.
      if (patternToQuery.containsKey(concreteIndex)) {
        patternToQuery.get(concreteIndex)
            .stream()
            .filter(Objects::nonNull)
            .collect(() -> headers, Set::add, Set::addAll);
      }
    }
  }

  private void addIndicesPermissions(final Set<String> data) {
    final Object perms = threadPool.getThreadContext().getTransient("_indices_permissions");
    if (perms != null) {
      // The permissions object is stored in its toString form, so only that text takes part in set
      // equality.
      data.add(perms.toString());
    }
  }
}
