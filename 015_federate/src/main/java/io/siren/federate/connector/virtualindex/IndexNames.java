package io.siren.federate.connector.virtualindex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;

/**
 * Tells which of the index names of a request are virtual indices, from the virtual indices
 * published in the cluster state.
 */
public class IndexNames {

    private final VirtualIndexResolver resolver;

    @Inject
    public IndexNames(final ClusterService clusterService) {
        this.resolver = new VirtualIndexResolver(clusterService);
    }

    /**
     * A copy of the names, or null for null.
     */
    public static List<String> toList(final String[] indices) {
        return indices == null ? null : new ArrayList<>(Arrays.asList(indices));
    }

    /**
     * The virtual indices named by the items, keyed by name; names of other indices are left out.
     */
    public <T> Map<String, VirtualIndex> resolveVirtualIndices(final Collection<T> items, final Function<T, String> indexName) {
        return resolver.resolve(items.stream().map(indexName).toArray(String[]::new));
    }
}
