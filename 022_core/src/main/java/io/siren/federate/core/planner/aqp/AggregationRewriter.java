/*
 * Rewrites an aggregation request tree so that each filter and filters aggregation gets its query
 * from an ExpressionTreeNode, looked up by AggregationPath in a map supplied by the caller.
 * rewriteAggregations copies the top-level factories into a new builder. rewriteAggregation
 * recurses depth-first, rewriting the children before the node itself. When a rewrite yields a
 * different builder, the node's metadata and pipeline sub-aggregations are copied onto it, and the
 * rewritten children are then attached. A path or node missing from the map raises
 * IllegalArgumentException.
 */
package io.siren.federate.core.planner.aqp;

import io.siren.federate.core.aggregation.AggregationSupport;
import io.siren.federate.core.planner.aqp.expr.ExpressionTreeNode;
import io.siren.federate.core.planner.aqp.expr.AggregationPath;
import io.siren.federate.core.planner.aqp.expr.ExpressionQueries;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregatorFactories;
import org.elasticsearch.search.aggregations.PipelineAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.filter.FilterAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.filter.FiltersAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.filter.FiltersAggregator;

/**
 * Rewrites filter and filters aggregations so that their queries are taken
 * from the planned aggregation tree.
 */
public class AggregationRewriter {

  /**
   * Children are rewritten first and kept in a LinkedHashSet so they are reattached in their
   * original order once the node itself has been replaced.
   */
  private static AggregationBuilder rewriteAggregation(AggregationBuilder agg, Map<AggregationPath, ExpressionTreeNode> aggregationMap) {
    Collection<AggregationBuilder> existingAggs = agg.getSubAggregations();
    LinkedHashSet<AggregationBuilder> rewrittenSubAggregations = new LinkedHashSet<>(existingAggs.size());
    existingAggs.forEach(existingAgg -> rewrittenSubAggregations.add(rewriteAggregation(existingAgg, aggregationMap)));

    AggregationBuilder rewrittenAgg = switch (agg) {
      case FilterAggregationBuilder fab -> {
        Map<String, AggregationPath> paths = AggregationPath.pathsOf(fab);
        // A single filter aggregation has exactly one path, keyed by its own name, so the lookup
        // by getName() finds it.
        assert paths.size() == 1;
        AggregationPath path = paths.get(fab.getName());
        ExpressionTreeNode treeNode = aggregationMap.get(path);
        // A filter aggregation with no planned tree node fails the whole rewrite rather than
        // keeping its old query.
        if (treeNode == null) {
          throw new IllegalArgumentException("No aggregation found at [%s]".formatted(path));
        }
        yield rebuildFilter(fab, treeNode);
      }
      case FiltersAggregationBuilder fab -> {
        // Rebuild the query of each keyed filter from the aggregation tree.
        Map<String, AggregationPath> paths = AggregationPath.pathsOf(fab);
        List<FiltersAggregator.KeyedFilter> filters = fab.filters();
        List<FiltersAggregator.KeyedFilter> rewrittenFilters = filters.stream()
                .map(kf -> {
                  // Each keyed filter's path is found by its key. An unknown key reports the key,
                  // while a known path with no tree node reports the path.
                  AggregationPath path = paths.get(kf.key());
                  if (path == null) {
                    throw new IllegalArgumentException("No aggregation found at [%s]".formatted(kf.key()));
                  }
                  ExpressionTreeNode treeNode = aggregationMap.get(path);
                  if (treeNode == null) {
                    throw new IllegalArgumentException("No aggregation found at [%s]".formatted(path));
                  }

                  return new FiltersAggregator.KeyedFilter(kf.key(), ExpressionQueries.toQuery(treeNode));
                }).toList();
        // If every rebuilt keyed filter equals the original, the same builder is returned, so the
        // metadata and pipeline copy below is skipped for it.
        yield filters.equals(rewrittenFilters) ? fab : withFilters(fab, rewrittenFilters);
      }
      default -> agg;
    };
    // Metadata and pipeline children belong to the old builder, so they are copied only when the
    // result differs from the input by equals. The metadata is copied into a new HashMap rather
    // than shared.
    if (!Objects.equals(rewrittenAgg, agg)) {
      // Copy the original aggregation metadata, if any.
      Map<String, Object> meta = agg.getMetadata();
      if (meta != null) {
        rewrittenAgg.setMetadata(new HashMap<>(meta));
      }

      for (PipelineAggregationBuilder subPipelineAggregation : agg.getPipelineAggregations()) {
        rewrittenAgg.subAggregation(subPipelineAggregation);
      }
    }

    AggregationSupport.finishRewrite(rewrittenAgg);
    // Rewritten children are attached only after finishRewrite has run on the node.
    rewrittenSubAggregations.forEach(rewrittenAgg::subAggregation);
    return rewrittenAgg;
  }

  /**
   * A keyed original is rebuilt from the KeyedFilter array, keeping its keys. An unkeyed one is
   * rebuilt from the queries alone, so its unkeyed form is preserved.
   */
  private static FiltersAggregationBuilder withFilters(FiltersAggregationBuilder fab, List<FiltersAggregator.KeyedFilter> filters) {
    FiltersAggregationBuilder filter;
    if (fab.isKeyed()) {
      filter = new FiltersAggregationBuilder(fab.getName(), filters.toArray(new FiltersAggregator.KeyedFilter[0]));
    } else {
      filter = new FiltersAggregationBuilder(
              fab.getName(), filters.stream().map(FiltersAggregator.KeyedFilter::filter).toList().toArray(new QueryBuilder[0]));
    }

    // The other-bucket flag and its key are not part of the filters, so they are carried over
    // explicitly.
    filter.otherBucket(fab.otherBucket());
    filter.otherBucketKey(fab.otherBucketKey());
    return filter;
  }

  /**
   * A new builder is always created here, even when the query produced from the tree node is
   * unchanged.
   */
  private static FilterAggregationBuilder rebuildFilter(FilterAggregationBuilder fab, ExpressionTreeNode treeNode) {
    return new FilterAggregationBuilder(fab.getName(), ExpressionQueries.toQuery(treeNode));
  }

  /**
   * Returns a fresh builder and leaves the input untouched. Top-level pipeline aggregations are
   * added unchanged after the rewritten aggregations.
   */
  public static AggregatorFactories.Builder rewriteAggregations(
          AggregatorFactories.Builder aggregations, Map<AggregationPath, ExpressionTreeNode> aggregationMap) {
    AggregatorFactories.Builder builder = AggregatorFactories.builder();
    aggregations.getAggregatorFactories().forEach(af -> builder.addAggregator(rewriteAggregation(af, aggregationMap)));
    aggregations.getPipelineAggregatorFactories().forEach(builder::addPipelineAggregator);

    return builder;
  }
}
