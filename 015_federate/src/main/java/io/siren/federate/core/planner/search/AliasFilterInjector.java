/*
 * Restricts searches to the documents their aliases allow. As a plan visitor it treats search and
 * empty-search nodes the same way. It collects the filter of each filtering alias or data stream
 * alias through which a concrete index is reached, and pairs each filter with a term on _index.
 * Indices without a filter get a plain _index term. It then rewrites the node's expression tree so
 * the original query must match together with at least one of these per-index filters. Only the
 * planner context is kept across calls; the filter sets are built anew for each node.
 */
package io.siren.federate.core.planner.search;

import io.siren.federate.core.codec.IndexUtils;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.plan.parser.EmptySearchNode;
import io.siren.federate.core.planner.plan.parser.NodeVisitor;
import io.siren.federate.core.planner.plan.parser.SearchRequestNode;
import io.siren.federate.core.planner.querytree.BoolClause;
import io.siren.federate.core.planner.querytree.CompoundQuery;
import io.siren.federate.core.planner.querytree.CompoundQuery.BoolQuery;
import io.siren.federate.core.planner.querytree.ExpressionTree;
import io.siren.federate.core.planner.querytree.OperandExpression;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.metadata.AliasMetadata;
import org.elasticsearch.cluster.metadata.DataStream;
import org.elasticsearch.cluster.metadata.IndexAbstraction;
import org.elasticsearch.cluster.metadata.IndexMetadata;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.compress.CompressedXContent;
import org.elasticsearch.index.query.QueryBuilders;

public class AliasFilterInjector implements NodeVisitor<Void> {

  private final PlannerContext esContext;

  public AliasFilterInjector(PlannerContext esContext) {
    this.esContext = esContext;
  }

  @Override
  public Void visitSearchRequest(SearchRequestNode searchRequestNode, List<Void> context) {
    applyAliasFilters(searchRequestNode);
    return null;
  }

  @Override
  public Void visitEmptySearch(EmptySearchNode searchRequestNode, List<Void> context) {
    applyAliasFilters(searchRequestNode);
    return null;
  }

  /**
   * If the request names any index for which IndexUtils.isExcluded holds, the node is left
   * unchanged. A null index list skips this check.
   */
  public void applyAliasFilters(SearchRequestNode searchRequestNode) {
    /* If trying to interact with any excluded indices, just don't do anything */
    if (searchRequestNode.getSearchRequest().indices() != null) {
      for (String index : searchRequestNode.getSearchRequest().indices()) {
        if (IndexUtils.isExcluded(esContext.getClusterService(),
            index
        )) {
          return;
        }
      }
    }

    Set<CompoundQuery.BoolQuery> filters = new HashSet<>();
    Set<String> unfilteredIndices = new HashSet<>();
    BiConsumer<String,CompressedXContent> addFilter =
        (indexName, filter) -> filters.add(buildAliasFilter(indexName, filter));

    String[] concreteIndices;
    // With a point in time, the indices come from the decoded search context ID instead of the
    // node's own resolved list.
    if (searchRequestNode.getSearchRequest().pointInTimeBuilder() == null) {
      concreteIndices = searchRequestNode.getConcreteIndices();
    } else {
      concreteIndices =
          searchRequestNode.getSearchRequest().pointInTimeBuilder().getSearchContextId(
              esContext.getNamedWriteableRegistry()
          ).getActualIndices();
    }

    ClusterState state = esContext.getClusterService().state();
    // Resolves the request's index expressions against the current cluster state. The alias checks
    // below match alias and data stream names against this set.
    Set<String> originalIndices = esContext.getIndexNameExpressionResolver().resolveExpressions(
        state,
        searchRequestNode.getSearchRequest().indices()
    );

    ImmutableOpenMap<String,IndexMetadata> indexMetadataMap = state.metadata().getIndices();
    for (String index : concreteIndices) {
      IndexMetadata indexMetadata = indexMetadataMap.get(index);
      if (indexMetadata == null) {
        // A name absent from cluster metadata has no alias filter to apply and is skipped.
        continue;
      }
      IndexAbstraction indexAbstraction = state.metadata().getIndicesLookup().get(index);

      IndexAbstraction.DataStream parentDataStream = indexAbstraction.getParentDataStream();
      // The size is recorded before this index is processed; if the set has not grown afterwards,
      // the index counts as unfiltered.
      int filterCount = filters.size();
      // Backing indices of a data stream take filters from the data stream aliases the request went
      // through, unless the stream itself was requested. Other indices take filters from the
      // aliases matched below.
      if (parentDataStream != null && parentDataStream.getDataStream() != null) {
        DataStream dataStream = parentDataStream.getDataStream();
        state.metadata().dataStreamAliases().values()
            .stream()
            .filter(dataStreamAlias -> dataStreamAlias.getDataStreams()
                .contains(dataStream.getName()))
            .filter(dataStreamAlias -> originalIndices.contains(dataStreamAlias.getName())
                && !originalIndices.contains(dataStream.getName()))
            .map(dataStreamAlias -> dataStreamAlias.getFilter())
            .filter(Objects::nonNull)
            .forEach((filter) -> addFilter.accept(index, filter));
      } else {
        ImmutableOpenMap<String,AliasMetadata> aliases = indexMetadata.getAliases();
        // Asks the resolver which of the index's aliases named in the request filter it. A null
        // result adds nothing.
        String[] matchingAliases = esContext.getIndexNameExpressionResolver().filteringAliases(
            esContext.getClusterService().state(),
            index,
            originalIndices
        );
        if (matchingAliases != null) {
          for (String alias : matchingAliases) {
            // Aliases that do not require filtering are skipped.
            if (aliases.get(alias).filteringRequired()) {
              addFilter.accept(
                  index,
                  aliases.get(alias).filter()
              );
            }
          }
        }
      }
      if (filters.size() == filterCount) {
        unfilteredIndices.add(index);
      }
    }

    // Example: index a is reached through an alias with filter F, and index b has no filter. This
    // gives the filters (_index:a AND F) and (_index:b), so a document of b passes whole and one
    // of a passes only if F holds. With no filter at all, the tree is left as it is and no _index
    // terms are added.
    if (filters.size() >= 1) {
      // Indices without an alias filter keep all of their documents.
      for (String unfilteredIndex : unfilteredIndices) {
        BoolClause indexFilter = new BoolClause(BoolClause.Occur.MUST, false);
        indexFilter.setChild(new OperandExpression(QueryBuilders.termQuery("_index", unfilteredIndex)));
        BoolQuery indexOnly = new BoolQuery();
        indexOnly.addChild(indexFilter);
        filters.add(indexOnly);
      }
      injectFilters(searchRequestNode.getExpressionTree(), filters);
    }
  }

  // Combines the alias filter with a term filter on the index it applies to.
  private CompoundQuery.BoolQuery buildAliasFilter(String index, CompressedXContent filter) {
    // Both clauses are MUST, so only documents of that index that also match the alias filter
    // pass.
    BoolClause indexFilter = new BoolClause(
        BoolClause.Occur.MUST,
        false
    );
    indexFilter.setChild(new OperandExpression(QueryBuilders.termQuery("_index", index)));
    BoolClause aliasFilter = new BoolClause(
        BoolClause.Occur.MUST,
        false
    );
    aliasFilter.setChild(new OperandExpression(QueryBuilders.wrapperQuery(filter.toString())));
    BoolQuery booleanOp = new BoolQuery();
    booleanOp.addChild(indexFilter);
    booleanOp.addChild(aliasFilter);
    return booleanOp;
  }

  /**
   * The tree root must be a BoolClause. Its child becomes a bool query that MUSTs the original
   * child and MUSTs a bool of SHOULD clauses, one for each filter. Any other root type throws
   * IllegalArgumentException.
   */
  private void injectFilters(ExpressionTree expressionTree,
                             Set<BoolQuery> filters) {
    if (expressionTree instanceof BoolClause) {
      final BoolClause unaryOp = (BoolClause) expressionTree;
      BoolQuery filterClauses = new BoolQuery();
      for (CompoundQuery.BoolQuery filter : filters) {
        BoolClause filterClause =
            new BoolClause(BoolClause.Occur.SHOULD, false);
        filterClause.setChild(filter);
        filterClauses.addChild(filterClause);
      }
      BoolClause originalQuery = new BoolClause(
          BoolClause.Occur.MUST,
          false
      );
      originalQuery.setChild(unaryOp.getChild());
      BoolClause aliasFilters = new BoolClause(
          BoolClause.Occur.MUST,
          false
      );
      aliasFilters.setChild(filterClauses);
      BoolQuery uberBoolOp = new BoolQuery();
      uberBoolOp.addChild(originalQuery);
      uberBoolOp.addChild(aliasFilters);
      unaryOp.setChild(uberBoolOp);
    } else {
      throw new IllegalArgumentException(
          "Unexpected expression tree node: " + expressionTree.getClass().getSimpleName()
      );
    }
  }

}
