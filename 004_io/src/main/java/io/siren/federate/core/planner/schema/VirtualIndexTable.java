/*
 * Table over several indices that also keeps a set of datasource ids. Its statistics behave like
 * the parent's, except that averageValues always answers 1.0 without running a search.
 */
package io.siren.federate.core.planner.schema;

import io.siren.federate.core.search.context.ids.ContextIdSet;
import io.siren.federate.core.index.query.FieldDescriptor;
import io.siren.federate.core.planner.ElasticsearchContext;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.calcite.plan.Context;
import org.elasticsearch.action.search.SearchRequest;

/**
 * Table over several indices, together with the ids of their datasources.
 */
public class VirtualIndexTable extends ElasticsearchTable {

  private final Set<String> datasourceIds;

  public VirtualIndexTable(ElasticsearchContext context, String[] indices, long version,
      ContextIdSet contextIds, Map<String, String> fieldsMapping,
      List<String> datasourceIds, Collection<FieldDescriptor> projects) {
    super(context, indices, version, contextIds, fieldsMapping, projects);
    // Copied into a HashSet, so duplicate ids collapse and later changes to the caller's list have
    // no effect.
    this.datasourceIds = new HashSet<>(datasourceIds);
  }

  @Override
  protected TableStatistics createStatistics(ElasticsearchContext context, String[] indices) {
    // Runs during the parent constructor, before datasourceIds is set, so this override uses only
    // its parameters.
    return new TableStatistics(context, indices) {
      @Override
      public Double averageValues(SearchRequest searchRequest, String fieldName, Context context) {
        // Fixed at one value per document; no sample search is sent and no average time is
        // recorded.
        return 1.0;
      }
    };
  }

  public Set<String> getDatasourceIds() {
    // A read-only view; callers cannot add or remove ids through it.
    return Collections.unmodifiableSet(datasourceIds);
  }
}
