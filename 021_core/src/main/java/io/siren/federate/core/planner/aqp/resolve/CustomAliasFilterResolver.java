/*
 * Looks up an alias filter precomputed for an index by its UUID and uses it when it has a query
 * and at least one of its aliases is among the originally requested names. In every other case the
 * resolution of AliasFilterVisitor applies.
 */
package io.siren.federate.core.planner.aqp.resolve;

import io.siren.federate.core.planner.PlannerServices;

import java.util.Map;
import java.util.Set;

import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.search.internal.AliasFilter;

/**
 * Custom AliasResolver
 */
public class CustomAliasFilterResolver extends AliasFilterVisitor {

    private final Map<String, AliasFilter> aliasFilters;

    public CustomAliasFilterResolver(PlannerServices esContext, Map<String, AliasFilter> aliasFilters) {
        super(esContext);
        this.aliasFilters = aliasFilters;
    }

    @Override
    protected AliasFilter aliasFilter(ClusterState state, String index, Set<String> originalIndices) {
        // The map is keyed by index UUID, not name, so the name is first turned into its UUID
        // through cluster metadata.
        String uuid = state.metadata().index(index).getIndexUUID();
        AliasFilter aliasFilter = aliasFilters.get(uuid);
        // A filter with no query builder is ignored and resolution falls through to the parent.
        if (aliasFilter != null && aliasFilter.getQueryBuilder() != null) {
            for (String alias : aliasFilter.getAliases()) {
                if (originalIndices.contains(alias)) {
                    return aliasFilter;
                }
            }
        }
        // Reached when no entry exists, it has no query, or none of its aliases was requested.
        return super.aliasFilter(state, index, originalIndices);
    }
}
