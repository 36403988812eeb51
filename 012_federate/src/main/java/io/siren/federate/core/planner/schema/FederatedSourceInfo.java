/*
 * An ElasticsearchTable that also records the ids of the datasources it covers; row type and
 * statistics come from the parent.
 */
package io.siren.federate.core.planner.schema;

import io.siren.federate.core.action.search.lock.SearchLock;
import io.siren.federate.core.planner.PlannerContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FederatedSourceInfo extends ElasticsearchTable {

    private final List<String> datasourceIds;

    public FederatedSourceInfo(
        final PlannerContext context,
        final String[] concreteIndices,
        final String[] typePatterns,
        final long version,
        final SearchLock contextIds,
        final Map<String, String> fieldsMapping,
        final List<String> datasourceIds) {
        super(context, concreteIndices, typePatterns, version, contextIds, fieldsMapping);
        this.datasourceIds = datasourceIds;
    }

    public List<String> getDatasourceIds() {
        // A read-only view: callers cannot modify it, but later changes to the list passed in stay
        // visible.
        return Collections.unmodifiableList(datasourceIds);
    }
}
