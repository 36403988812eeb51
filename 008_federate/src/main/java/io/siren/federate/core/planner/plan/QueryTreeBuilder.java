/*
 * Turns an Elasticsearch query, plus any filter or filters aggregation whose filter holds a join,
 * into a tree of planner nodes. The walk works as a stack machine: each visit method leaves one
 * node on nodeStack. A compound query visits each subquery, pops its node and wraps it in a
 * BoolClause whose occur and negation encode that subquery's role. Each join query also gets a
 * Dewey path from pathIndexes, which marks its place among nested joins. build drives the walk
 * and, when aggregation filters yield trees, returns them under an AggregatedExpressionNode keyed
 * by aggregation name.
 */
package io.siren.federate.core.planner.plan;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.index.query.DataTermsQueryBuilder;
import io.siren.federate.core.index.query.DocIdsQueryBuilder;
import io.siren.federate.core.index.query.HashSemiJoinQueryBuilder;
import io.siren.federate.core.index.query.IndexJoinQueryBuilder;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.PointInTimeCacheQueryBuilder;
import io.siren.federate.core.planner.join.PlanNodeImpl;
import io.siren.federate.core.planner.join.QueryTreeVisitor;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.BoostingQueryBuilder;
import org.elasticsearch.index.query.CombinedFieldsQueryBuilder;
import org.elasticsearch.index.query.ConstantScoreQueryBuilder;
import org.elasticsearch.index.query.DisMaxQueryBuilder;
import org.elasticsearch.index.query.DistanceFeatureQueryBuilder;
import org.elasticsearch.index.query.ExistsQueryBuilder;
import org.elasticsearch.index.query.FuzzyQueryBuilder;
import org.elasticsearch.index.query.GeoBoundingBoxQueryBuilder;
import org.elasticsearch.index.query.GeoDistanceQueryBuilder;
import org.elasticsearch.index.query.GeoShapeQueryBuilder;
import org.elasticsearch.index.query.IdsQueryBuilder;
import org.elasticsearch.index.query.IntervalQueryBuilder;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.MatchBoolPrefixQueryBuilder;
import org.elasticsearch.index.query.MatchNoneQueryBuilder;
import org.elasticsearch.index.query.MatchPhrasePrefixQueryBuilder;
import org.elasticsearch.index.query.MatchPhraseQueryBuilder;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.MoreLikeThisQueryBuilder;
import org.elasticsearch.index.query.MultiMatchQueryBuilder;
import org.elasticsearch.index.query.NestedQueryBuilder;
import org.elasticsearch.index.query.PrefixQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.RegexpQueryBuilder;
import org.elasticsearch.index.query.ScriptQueryBuilder;
import org.elasticsearch.index.query.SimpleQueryStringBuilder;
import org.elasticsearch.index.query.SpanQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.index.query.TermsSetQueryBuilder;
import org.elasticsearch.index.query.WildcardQueryBuilder;
import org.elasticsearch.index.query.WrapperQueryBuilder;
import org.elasticsearch.index.query.functionscore.FunctionScoreQueryBuilder;
import org.elasticsearch.index.query.functionscore.ScriptScoreQueryBuilder;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.aggregations.AggregatorFactories;
import org.elasticsearch.search.aggregations.bucket.filter.FilterAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.filter.FiltersAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.filter.FiltersAggregator;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.elasticsearch.xcontent.XContentType;

/**
 * Builds the expression tree of a query, and of the filter aggregations whose filters contain joins.
 *
 */
public class QueryTreeBuilder implements QueryTreeVisitor {

  // Dewey path of the current join level; the last entry counts the joins already visited at that level
  private final Deque<Integer> pathIndexes = new ArrayDeque<Integer>();
  /**
   * Nodes of visited subqueries, newest on top; a compound visit pops one node for each subquery
   * it visited.
   */
  private final Deque<TreeNode> nodeStack = new ArrayDeque<>();
  /**
   * Names of aggregations that yielded a tree, pushed in step with their nodes on nodeStack so
   * that build can drain the two in pairs.
   */
  private final Deque<String> aggregationNameStack = new ArrayDeque<>();
  /**
   * Names of the enclosing filters aggregations, innermost first, used to build the keys of their
   * keyed filters.
   */
  private final Deque<String> filtersNameStack = new ArrayDeque<>();
  /**
   * Set by visitJoinQuery and cleared before each aggregation filter is visited, so afterwards it
   * tells whether that filter held a join.
   */
  private boolean containsJoin = false;

  /**
   * The query is visited and its node popped first, so nodeStack is empty before the aggregations
   * push their own nodes. The query tree is always the root clause, and aggregation trees are
   * attached only when at least one filter held a join.
   */
  public TreeNode build(int rootPath, QueryBuilder queryBuilder, AggregatorFactories.Builder aggregations) {
    pathIndexes.clear();
    pathIndexes.add(rootPath);
    // Starts the path at [rootPath, 0], where the trailing 0 counts joins at the top level; with
    // rootPath 3 the first top-level join gets [3, 0] and the next one [3, 1].
    pathIndexes.add(0);
    this.nodeStack.clear();
    this.aggregationNameStack.clear();
    // A null query is treated as match_all.
    visitQuery(queryBuilder == null ? QueryBuilders.matchAllQuery() : queryBuilder);
    // The root is a non-negated MUST clause around the query node.
    final BoolClause unaryOperatorExpressionTreeNode = new BoolClause(BoolClause.Occur.MUST, false);
    unaryOperatorExpressionTreeNode.setChild(nodeStack.pop());
    if (aggregations != null && aggregations.count() > 0) {
      visitAggregatorFactories(aggregations);
      final Map<String, TreeNode> mapAggregations = new HashMap<>();
      // pollLast takes the oldest entries of both deques first, so each name is paired with the
      // node pushed together with it. When a name repeats, the later node wins because put
      // overwrites the earlier entry.
      while (!nodeStack.isEmpty()) {
        mapAggregations.put(aggregationNameStack.pollLast(), nodeStack.pollLast());
      }
      // If no aggregation filter held a join, the map is empty and the plain root clause is
      // returned.
      if (mapAggregations.size() > 0) {
        final AggregatedExpressionNode root = new AggregatedExpressionNode(
            unaryOperatorExpressionTreeNode);
        root.setAggregations(mapAggregations);
        return root;
      }
    }
    return unaryOperatorExpressionTreeNode;
  }

  /**
   * Builds with root path 0 and no aggregations.
   */
  @VisibleForTesting
  public TreeNode build(QueryBuilder queryBuilder) {
    return build(0, queryBuilder, null);
  }

  @Override
  public void visitFilterAggregation(final FilterAggregationBuilder filter) {
    // Cleared here so that a join seen in an earlier filter does not count for this one.
    containsJoin = false;
    visitQuery(filter.getFilter());
    // The node is popped even when there is no join, so nodeStack only ever keeps the filters that
    // do hold one.
    TreeNode treeNode = nodeStack.pop();
    if (containsJoin) {
      final BoolClause unaryOperatorExpressionTreeNode = new BoolClause(BoolClause.Occur.MUST, false);
      unaryOperatorExpressionTreeNode.setChild(treeNode);
      nodeStack.push(unaryOperatorExpressionTreeNode);
      aggregationNameStack.push(filter.getName());
    }
    // Sub-aggregations are visited after the flag is read, because they reset it for their own
    // filters.
    filter.getSubAggregations().forEach(this::visitAggregation);
  }

  @Override
  public void visitFiltersAggregation(final FiltersAggregationBuilder filter) {
    // Pushed before the keyed filters are visited so that visitKeyedFilter can read it with
    // getFirst. It is popped before the sub-aggregations so that they do not see it.
    filtersNameStack.push(filter.getName());
    filter.filters().forEach(this::visitKeyedFilter);
    filtersNameStack.pop();
    filter.getSubAggregations().forEach(this::visitAggregation);
  }

  @Override
  public void visitKeyedFilter(final FiltersAggregator.KeyedFilter filter) {
    containsJoin = false;
    visitQuery(filter.filter());
    TreeNode treeNode = nodeStack.pop();
    if (containsJoin) {
      final BoolClause unaryOperatorExpressionTreeNode = new BoolClause(BoolClause.Occur.MUST, false);
      unaryOperatorExpressionTreeNode.setChild(treeNode);
      nodeStack.push(unaryOperatorExpressionTreeNode);
      // The key combines the innermost filters aggregation's name with this filter's key, so build
      // stores each keyed filter as its own map entry.
      aggregationNameStack.push(AggregatedExpressionNode.joinKey(filtersNameStack.getFirst(), filter.key()));
    }
  }

  @Override
  public void visitBoolQuery(BoolQueryBuilder boolQueryBuilder) {
    // A bool query that sets minimumShouldMatch is rejected before any node is built.
    if (boolQueryBuilder.minimumShouldMatch() != null) {
      throw new UnsupportedOperationException("Adaptive query planner doesn't support minimumShouldMatch");
    }
    final AbstractQuery.BoolQuery node = new AbstractQuery.BoolQuery();
    node.setQueryName(boolQueryBuilder.queryName());
    node.setBoost(boolQueryBuilder.boost());
    node.setMinimumShouldMatch(boolQueryBuilder.minimumShouldMatch());
    node.setAdjustPureNegative(boolQueryBuilder.adjustPureNegative());
    // Children are added grouped by kind, in the order must, must_not, should, filter; the source
    // order of clauses is kept only within each kind.
    for (final QueryBuilder clause : boolQueryBuilder.must()) {
      visitQuery(clause);
      final BoolClause unaryNode = new BoolClause(BoolClause.Occur.MUST, false);
      unaryNode.setChild(nodeStack.pop());
      node.addChild(unaryNode);
    }
    // must_not clauses become negated MUST clauses rather than a separate occur.
    for (final QueryBuilder clause : boolQueryBuilder.mustNot()) {
      visitQuery(clause);
      final BoolClause unaryNode = new BoolClause(BoolClause.Occur.MUST, true);
      unaryNode.setChild(nodeStack.pop());
      node.addChild(unaryNode);
    }
    for (final QueryBuilder clause : boolQueryBuilder.should()) {
      visitQuery(clause);
      final BoolClause unaryNode = new BoolClause(BoolClause.Occur.SHOULD, false);
      unaryNode.setChild(nodeStack.pop());
      node.addChild(unaryNode);
    }
    for (final QueryBuilder clause : boolQueryBuilder.filter()) {
      visitQuery(clause);
      final BoolClause unaryNode = new BoolClause(BoolClause.Occur.FILTER, false);
      unaryNode.setChild(nodeStack.pop());
      node.addChild(unaryNode);
    }
    nodeStack.push(node);
  }

  @Override
  public void visitBoostingQuery(BoostingQueryBuilder boostingQueryBuilder) {
    final AbstractQuery.BoostingQuery node = new AbstractQuery.BoostingQuery();
    node.setQueryName(boostingQueryBuilder.queryName());
    node.setBoost(boostingQueryBuilder.boost());
    node.setNegativeBoost(boostingQueryBuilder.negativeBoost());
    visitQuery(boostingQueryBuilder.positiveQuery());
    // The positive query becomes a MUST clause and the negative query a non-negated SHOULD clause.
    final BoolClause positiveQuery = new BoolClause(BoolClause.Occur.MUST, false);
    positiveQuery.setChild(nodeStack.pop());
    node.setPositiveQuery(positiveQuery);
    visitQuery(boostingQueryBuilder.negativeQuery());
    final BoolClause negativeQuery = new BoolClause(BoolClause.Occur.SHOULD, false);
    negativeQuery.setChild(nodeStack.pop());
    node.setNegativeQuery(negativeQuery);
    nodeStack.push(node);
  }

  @Override
  public void visitCombinedFieldsQuery(CombinedFieldsQueryBuilder combinedFieldsQueryBuilder) {
    pushLeaf(combinedFieldsQueryBuilder);
  }

  @Override
  public void visitConstantScoreQuery(ConstantScoreQueryBuilder constantScoreQueryBuilder) {
    // A constant_score query maps to a NotQuery node whose inner query is a FILTER clause.
    final AbstractQuery.NotQuery node = new AbstractQuery.NotQuery();
    node.setQueryName(constantScoreQueryBuilder.queryName());
    node.setBoost(constantScoreQueryBuilder.boost());
    visitQuery(constantScoreQueryBuilder.innerQuery());
    final BoolClause innerQuery = new BoolClause(BoolClause.Occur.FILTER, false);
    innerQuery.setChild(nodeStack.pop());
    node.setInnerQuery(innerQuery);
    nodeStack.push(node);
  }

  @Override
  public void visitDataTermsQuery(DataTermsQueryBuilder dataTermsQueryBuilder) {
    pushLeaf(dataTermsQueryBuilder);
  }

  @Override
  public void visitDisMaxQuery(DisMaxQueryBuilder disMaxQueryBuilder) {
    final AbstractQuery.DisMaxQuery node = new AbstractQuery.DisMaxQuery();
    node.setQueryName(disMaxQueryBuilder.queryName());
    node.setBoost(disMaxQueryBuilder.boost());
    node.setTieBreaker(disMaxQueryBuilder.tieBreaker());
    // Each inner query becomes a SHOULD clause, in source order.
    for (final QueryBuilder innerQuery : disMaxQueryBuilder.innerQueries()) {
      visitQuery(innerQuery);
      final BoolClause unaryNode = new BoolClause(BoolClause.Occur.SHOULD, false);
      unaryNode.setChild(nodeStack.pop());
      node.addChild(unaryNode);
    }
    nodeStack.push(node);
  }

  @Override
  public void visitDistanceFeatureQuery(DistanceFeatureQueryBuilder distanceFeatureQueryBuilder) {
    pushLeaf(distanceFeatureQueryBuilder);
  }

  @Override
  public void visitDocIdsQuery(DocIdsQueryBuilder docIdsQueryBuilder) {
    pushLeaf(docIdsQueryBuilder);
  }

  @Override
  public void visitExistsQuery(ExistsQueryBuilder existsQueryBuilder) {
    pushLeaf(existsQueryBuilder);
  }

  @Override
  public void visitFunctionScoreQuery(FunctionScoreQueryBuilder functionScoreQueryBuilder) {
    // The wrapped query becomes a FILTER clause, while each filter function below keeps its own
    // filter subtree.
    visitQuery(functionScoreQueryBuilder.query());
    final BoolClause innerQuery = new BoolClause(BoolClause.Occur.FILTER, false);
    innerQuery.setChild(nodeStack.pop());
    final FunctionScoreQueryBuilder.FilterFunctionBuilder[] filterFunctionBuilders = functionScoreQueryBuilder.filterFunctionBuilders();
    final List<AbstractQuery.FilterFunction> filters = new ArrayList<>();
    // A null or empty function array gives an empty list of filter functions.
    if (filterFunctionBuilders != null && filterFunctionBuilders.length > 0) {
      Arrays.stream(filterFunctionBuilders).forEach(filterFunctionBuilder ->
      {
        // visitFilterFunction leaves the function's filter node on the stack, and it is popped
        // right away into a FilterFunction that holds the score function.
        visitFilterFunction(filterFunctionBuilder);
        final AbstractQuery.FilterFunction filterNode = new AbstractQuery.FilterFunction(filterFunctionBuilder.getScoreFunction());
        filterNode.setChild(nodeStack.pop());
        filters.add(filterNode);
      });
    }
    final AbstractQuery.FunctionScoreQuery2 node = new AbstractQuery.FunctionScoreQuery2(innerQuery, filters);
    node.setQueryName(functionScoreQueryBuilder.queryName());
    node.setBoost(functionScoreQueryBuilder.boost());
    node.setBoostMode(functionScoreQueryBuilder.boostMode());
    node.setMaxBoost(functionScoreQueryBuilder.maxBoost());
    node.setScoreMode(functionScoreQueryBuilder.scoreMode());
    node.setMinScore(functionScoreQueryBuilder.getMinScore());
    nodeStack.push(node);
  }

  @Override
  public void visitFilterFunction(FunctionScoreQueryBuilder.FilterFunctionBuilder filterFunctionBuilder) {
    // Pushes the node of the function's filter without wrapping it; the caller pops it.
    visitQuery(filterFunctionBuilder.getFilter());
  }

  @Override
  public void visitFuzzyQuery(FuzzyQueryBuilder fuzzyQueryBuilder) {
    pushLeaf(fuzzyQueryBuilder);
  }

  @Override
  public void visitGeoBoundingBoxQuery(GeoBoundingBoxQueryBuilder geoBoundingBoxQueryBuilder) {
    pushLeaf(geoBoundingBoxQueryBuilder);
  }

  @Override
  public void visitGeoDistanceQuery(GeoDistanceQueryBuilder geoDistanceQueryBuilder) {
    pushLeaf(geoDistanceQueryBuilder);
  }

  @Override
  public void visitGeoShapeQuery(GeoShapeQueryBuilder geoShapeQueryBuilder) {
    pushLeaf(geoShapeQueryBuilder);
  }

  @Override
  public void visitHasChildQuery(QueryBuilder hasChildQueryBuilder) {
    pushLeaf(hasChildQueryBuilder);
  }

  @Override
  public void visitHasParentQuery(QueryBuilder hasParentQueryBuilder) {
    pushLeaf(hasParentQueryBuilder);
  }

  @Override
  public void visitHashSemiJoinQuery(HashSemiJoinQueryBuilder hashSemiJoinQueryBuilder) {
    pushLeaf(hashSemiJoinQueryBuilder);
  }

  @Override
  public void visitIdsQuery(IdsQueryBuilder idsQueryBuilder) {
    pushLeaf(idsQueryBuilder);
  }

  @Override
  public void visitIndexJoinQuery(IndexJoinQueryBuilder indexJoinQueryBuilder) {
    pushLeaf(indexJoinQueryBuilder);
  }

  @Override
  public void visitIntervalQuery(IntervalQueryBuilder intervalQueryBuilder) {
    pushLeaf(intervalQueryBuilder);
  }

  @Override
  public void visitJoinQuery(JoinQueryBuilder joinQueryBuilder) {
    // Marks the aggregation filter being visited as holding a join; see visitFilterAggregation.
    containsJoin = true;
    final AbstractQuery.JoinNodeQuery node = new AbstractQuery.JoinNodeQuery(joinQueryBuilder);
    // The path is taken from the current levels, for example [0, 1] for the second top-level join
    // under root path 0.
    node.setDeweyPath(pathIndexes.stream().mapToInt(Integer::intValue).toArray());
    // Opens a new level with counter 0 for joins inside this join's inner query, so the first of
    // them gets [0, 1, 0].
    pathIndexes.add(0);
    PlanNodeImpl.ensureQuery(joinQueryBuilder.getSearchRequest());
    visitQuery(joinQueryBuilder.getSearchRequest().source().query());
    // Closes that level before the counter of this level moves on.
    pathIndexes.removeLast();
    // The join's inner query is kept as a FILTER clause.
    final BoolClause innerQuery = new BoolClause(BoolClause.Occur.FILTER, false);
    innerQuery.setChild(nodeStack.pop());
    node.setInnerQuery(innerQuery);
    // Bumps this level's counter so the next sibling join gets the next index; [0, 1] becomes [0,
    // 2].
    pathIndexes.add(pathIndexes.pollLast() + 1);
    nodeStack.push(node);
  }

  @Override
  public void visitMatchAllQuery(MatchAllQueryBuilder matchAllQueryBuilder) {
    pushLeaf(matchAllQueryBuilder);
  }

  @Override
  public void visitMatchBoolPrefixQuery(MatchBoolPrefixQueryBuilder matchBoolPrefixQueryBuilder) {
    pushLeaf(matchBoolPrefixQueryBuilder);
  }

  @Override
  public void visitMatchNoneQuery(MatchNoneQueryBuilder matchNoneQueryBuilder) {
    pushLeaf(matchNoneQueryBuilder);
  }

  @Override
  public void visitMatchPhrasePrefixQuery(MatchPhrasePrefixQueryBuilder matchPhrasePrefixQueryBuilder) {
    pushLeaf(matchPhrasePrefixQueryBuilder);
  }

  @Override
  public void visitMatchPhraseQuery(MatchPhraseQueryBuilder matchPhraseQueryBuilder) {
    pushLeaf(matchPhraseQueryBuilder);
  }

  @Override
  public void visitMatchQuery(MatchQueryBuilder matchQueryBuilder) {
    pushLeaf(matchQueryBuilder);
  }

  @Override
  public void visitMoreLikeThisQuery(MoreLikeThisQueryBuilder moreLikeThisQueryBuilder) {
    pushLeaf(moreLikeThisQueryBuilder);
  }

  @Override
  public void visitMultiMatchQuery(MultiMatchQueryBuilder multiMatchQueryBuilder) {
    pushLeaf(multiMatchQueryBuilder);
  }

  @Override
  public void visitNestedQuery(NestedQueryBuilder nestedQueryBuilder) {
    pushLeaf(nestedQueryBuilder);
  }

  @Override
  public void visitPointInTimeCacheQuery(PointInTimeCacheQueryBuilder pointInTimeCacheQueryBuilder) {
    pushLeaf(pointInTimeCacheQueryBuilder);
  }

  @Override
  public void visitPrefixQuery(PrefixQueryBuilder prefixQueryBuilder) {
    pushLeaf(prefixQueryBuilder);
  }

  @Override
  public void visitQueryStringQuery(QueryStringQueryBuilder queryStringQueryBuilder) {
    pushLeaf(queryStringQueryBuilder);
  }

  @Override
  public void visitRangeQuery(RangeQueryBuilder rangeQueryBuilder) {
    pushLeaf(rangeQueryBuilder);
  }

  @Override
  public void visitRegexpQuery(RegexpQueryBuilder regexpQueryBuilder) {
    pushLeaf(regexpQueryBuilder);
  }

  @Override
  public void visitScriptQuery(ScriptQueryBuilder scriptQueryBuilder) {
    pushLeaf(scriptQueryBuilder);
  }

  @Override
  public void visitScriptScoreQuery(ScriptScoreQueryBuilder scriptScoreQueryBuilder) {
    final AbstractQuery.ScriptScoreQuery node = new AbstractQuery.ScriptScoreQuery();
    node.setQueryName(scriptScoreQueryBuilder.queryName());
    node.setBoost(scriptScoreQueryBuilder.boost());
    node.setMinScore(scriptScoreQueryBuilder.getMinScore());
    // The script is recovered from the builder's own serialized form; see parseScript.
    node.setScript(parseScript(scriptScoreQueryBuilder));
    visitQuery(scriptScoreQueryBuilder.query());
    // Unlike in function_score, the inner query here is a MUST clause.
    final BoolClause innerQuery = new BoolClause(BoolClause.Occur.MUST, false);
    innerQuery.setChild(nodeStack.pop());
    node.setInnerQuery(innerQuery);
    nodeStack.push(node);
  }

  /**
   * Serializes the query to JSON and reads it back as a map. It then takes the object under the
   * query's name and parses that object's script field into a Script.
   */
  private static Script parseScript(ScriptScoreQueryBuilder scriptScoreQueryBuilder) {
    try {
      XContentBuilder jsonBuilder = XContentFactory.jsonBuilder();
      scriptScoreQueryBuilder.toXContent(jsonBuilder, ToXContent.EMPTY_PARAMS);
      final Map<String, Object> parsed = XContentHelper.convertToMap(BytesReference.bytes(jsonBuilder), true, XContentType.JSON).v2();
      final Map<String, Object> q = (Map<String, Object>) parsed.get(scriptScoreQueryBuilder.getName());
      return Script.parse(q.get(ScriptScoreQueryBuilder.SCRIPT_FIELD.getPreferredName()));
    } catch (IOException e) {
      // A serialization failure is rethrown as a parse error that names the query type.
      throw new ElasticsearchParseException("Could not parse the script from {}", e, scriptScoreQueryBuilder.getName());
    }
  }

  @Override
  public void visitSimpleQueryString(SimpleQueryStringBuilder simpleQueryStringBuilder) {
    pushLeaf(simpleQueryStringBuilder);
  }

  @Override
  public void visitSpanQuery(SpanQueryBuilder spanQueryBuilder) {
    pushLeaf(spanQueryBuilder);
  }

  @Override
  public void visitTermQuery(TermQueryBuilder termQueryBuilder) {
    pushLeaf(termQueryBuilder);
  }

  @Override
  public void visitTermsQuery(TermsQueryBuilder termsQueryBuilder) {
    pushLeaf(termsQueryBuilder);
  }

  @Override
  public void visitTermsSetQuery(TermsSetQueryBuilder termsSetQueryBuilder) {
    pushLeaf(termsSetQueryBuilder);
  }

  @Override
  public void visitWildcardQuery(WildcardQueryBuilder wildcardQueryBuilder) {
    pushLeaf(wildcardQueryBuilder);
  }

  @Override
  public void visitWrapperQuery(WrapperQueryBuilder wrapperQueryBuilder) {
    pushLeaf(wrapperQueryBuilder);
  }

  /**
   * Leaf queries are wrapped whole and not descended into, so any query held inside them, as in
   * nested or has_child, gets no node and no Dewey path here.
   */
  private void pushLeaf(QueryBuilder queryBuilder) {
    nodeStack.push(new QueryOperandNode<>(queryBuilder));
  }

}
