/*
 * Turns a search request's query and aggregations into an expression tree for the adaptive
 * planner. Each visit method for a query pushes one node on nodeStack, and a parent visits a child
 * and pops it at once, wrapping it in a BoolClause whose type says how the child is combined.
 * pathCounters numbers join queries by nesting position, and aggregationPath tracks the
 * aggregation chain so filter and filters aggregations can store their filter nodes in
 * aggregationNodes. One instance serves one build: the query is visited first, then the
 * aggregations, on the same state.
 */
package io.siren.federate.core.planner.aqp.expr;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.index.query.DocIdsQueryBuilder;
import io.siren.federate.core.index.query.HashSemiJoinQueryBuilder;
import io.siren.federate.core.index.query.IndexJoinQueryBuilder;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.PointInTimeCacheQueryBuilder;
import io.siren.federate.core.planner.aqp.parser.IndexedSearchNode;
import io.siren.federate.core.planner.aqp.parser.QueryPlan;
import io.siren.federate.core.planner.aqp.parser.QueryVisitor;
import io.siren.federate.core.planner.aqp.logical.FilterPushdown;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.action.search.SearchRequest;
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
import org.elasticsearch.index.query.GeoPolygonQueryBuilder;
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
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregatorFactories;
import org.elasticsearch.search.aggregations.bucket.filter.FilterAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.filter.FiltersAggregationBuilder;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.elasticsearch.xcontent.XContentType;

/**
 * A builder class for creating query plans by visiting elasticsearch query builders and aggregations.
 */
public class QueryPlanBuilder implements QueryVisitor {

    /**
     * Counters kept at the tail: the head is the root path and the last entry counts joins already
     * seen at the current nesting level. A join's path is the whole deque when visited; with
     * rootPath 2, two sibling top-level joins get [2,0] and [2,1], and a join inside the first
     * gets [2,0,0].
     */
    private final Deque<Integer> pathCounters = new ArrayDeque<>();

    /**
     * Carries each visited node from the child visit to its parent; push and pop both work at the
     * head, so nested visits in between leave it balanced.
     */
    private final Deque<ExpressionTreeNode> nodeStack = new ArrayDeque<>();

    /**
     * Filter nodes keyed by aggregation path; the LinkedHashMap keeps them in the order the
     * aggregations are visited.
     */
    private final Map<io.siren.federate.core.planner.aqp.expr.AggregationPath, ExpressionTreeNode> aggregationNodes = new LinkedHashMap<>();

    /**
     * Elements from the top-level aggregation down to the one being visited, plus the filter key
     * inside a filters aggregation; appended and removed at the end like a stack.
     */
    private final List<AggregationPath.Element> aggregationPath = new LinkedList<>();
    /**
     * Private, so each build goes through a static method that creates a fresh instance for its
     * per-build state.
     */
    private QueryPlanBuilder() {
    }

    /**
     * Builds a query plan from the given search request.
     * 
     * @param rootPath
     *          The root path index.
     * @param searchRequest
     *          The search request.
     * @return The built query plan.
     */
    public static QueryPlan buildPlan(int rootPath, SearchRequest searchRequest) {
        QueryPlanBuilder builder = new QueryPlanBuilder();
        builder.pushRootPath(rootPath);
        // The query's single node is popped inside buildQueryNode, which leaves nodeStack empty
        // for the assertion in buildAggregationNodes.
        ExpressionTreeNode queryTreeNode = builder.buildQueryNode(searchRequest.source().query());
        // Join numbering carries over from the query: if the query has one top-level join at
        // [r,0], a join inside an aggregation filter gets [r,1].
        Map<io.siren.federate.core.planner.aqp.expr.AggregationPath, ExpressionTreeNode> aggregationsMap = builder.buildAggregationNodes(searchRequest.source().aggregations());
        return new QueryPlan(queryTreeNode, aggregationsMap);
    }

    private void pushRootPath(int rootPath) {
        // Appends the root index, then a zero counter for joins at the top level.
        pathCounters.add(rootPath);
        pathCounters.add(0);
    }

    private ExpressionTreeNode buildQueryNode(QueryBuilder queryBuilder) {
        // A missing query is treated as match_all, so the tree always has a root, wrapped in a
        // non-negated MUST clause.
        visitQuery(queryBuilder == null ? QueryBuilders.matchAllQuery() : queryBuilder);
        BoolClause query = new BoolClause(BoolClause.ClauseType.MUST, false);
        query.setChild(nodeStack.pop());
        return query;
    }

    private Map<io.siren.federate.core.planner.aqp.expr.AggregationPath, ExpressionTreeNode> buildAggregationNodes(AggregatorFactories.Builder aggs) {
        // With no aggregations an immutable empty map comes back; otherwise the builder's own map
        // is returned.
        if (aggs == null || aggs.count() == 0) {
            return Map.of();
        }
        // The query visit must have popped everything it pushed.
        assert nodeStack.isEmpty();
        visitAggregations(aggs);
        return aggregationNodes;
    }

    /**
     * Builds only the query tree, with root path 0 and no aggregations.
     */
    @VisibleForTesting
    public static ExpressionTreeNode buildQueryTree(QueryBuilder queryBuilder) {
        QueryPlanBuilder builder = new QueryPlanBuilder();
        builder.pushRootPath(0);
        return builder.buildQueryNode(queryBuilder);
    }

    @Override
    public void visitAggregation(AggregationBuilder builder) {

        // The element is appended before dispatch so everything visited for this aggregation,
        // including sub-aggregations, sees a path ending with it; removing it afterwards restores
        // the parent's path.
        aggregationPath.add(AggregationPath.Element.ofAggregation(builder));

        QueryVisitor.super.visitAggregation(builder);
        aggregationPath.removeLast();
    }

    @Override
    public void visitFilterAggregation(FilterAggregationBuilder agg) {
        // The filter is visited and popped, then stored as a FILTER clause at the path ending with
        // this aggregation; sub-aggregations follow so their paths extend this one.
        visitQuery(agg.getFilter());
        ExpressionTreeNode treeNode = nodeStack.pop();
        addFilterNode(agg, treeNode);
        agg.getSubAggregations().forEach(this::visitAggregation);
    }

    @Override
    public void visitFiltersAggregation(FiltersAggregationBuilder agg) {
        // Each keyed filter is stored at its own path, aggregation plus filter key, and also added
        // as a SHOULD clause to this bool node, which forms the OR of all filters.
        ExprTreeNode.BoolTreeNode boolNode = new ExprTreeNode.BoolTreeNode();
        agg.filters().forEach(kf -> {
            aggregationPath.add(AggregationPath.Element.ofFilter(kf));
            visitQuery(kf.filter());
            ExpressionTreeNode treeNode = nodeStack.pop();

            BoolClause unaryNode = new BoolClause(BoolClause.ClauseType.SHOULD, false);
            unaryNode.setChild(addFilterNode(agg, treeNode));
            boolNode.addClause(unaryNode);
            aggregationPath.removeLast();
        });
        Collection<AggregationBuilder> subAggs = agg.getSubAggregations();
        // Without an "other" bucket, sub-aggregations only see documents matching one of the filters
        if (!agg.otherBucket() && !subAggs.isEmpty()) {
            // Example: filters a and b with a sub-aggregation and no other bucket store FILTER(a)
            // and FILTER(b) under their keys, and at the aggregation's own path a FILTER over a
            // bool of SHOULD clauses holding both, after FilterPushdown rewrites it.
            BoolClause unaryNode = new BoolClause(BoolClause.ClauseType.FILTER, false);
            unaryNode.setChild(boolNode);
            // The pushdown result is cast back to BoolClause; any other node type would throw
            // ClassCastException.
            unaryNode = (BoolClause) FilterPushdown.rewriteFilter(unaryNode);
            AggregationPath path = AggregationPath.of(aggregationPath);
            aggregationNodes.put(path, unaryNode);
        } 

        // Sub-aggregations are visited after all filters, with the path back at this aggregation.
        subAggs.forEach(this::visitAggregation);
    }

    /**
     * Wraps the node in a non-negated FILTER clause, stores it under a new path built from the
     * current elements, records the aggregation on that path and returns the clause to the caller.
     */
    private BoolClause addFilterNode(AggregationBuilder agg, ExpressionTreeNode treeNode) {
        BoolClause unaryNode = new BoolClause(BoolClause.ClauseType.FILTER, false);
        unaryNode.setChild(treeNode);
        AggregationPath path = AggregationPath.of(aggregationPath);
        aggregationNodes.put(path, unaryNode);
        path.setAggregation(agg);
        return unaryNode;
    }

    @Override
    public void visitBoolQuery(BoolQueryBuilder boolQueryBuilder) {
        // Any minimumShouldMatch is rejected before a node is built, so only bool queries without
        // it reach the tree.
        if (boolQueryBuilder.minimumShouldMatch() != null) {
            throw new UnsupportedOperationException("Adaptive query planner doesn't support minimumShouldMatch");
        }
        ExprTreeNode.BoolTreeNode node = new ExprTreeNode.BoolTreeNode();
        node.setQueryName(boolQueryBuilder.queryName());
        node.setBoost(boolQueryBuilder.boost());
        node.setMinimumShouldMatch(boolQueryBuilder.minimumShouldMatch());
        node.setAdjustPureNegative(boolQueryBuilder.adjustPureNegative());

        // Clauses are added grouped by kind, must, must_not, should, then filter, whatever their
        // order in the request; each child is popped right after its visit because nested visits
        // use the same stack.
        for (QueryBuilder clause : boolQueryBuilder.must()) {
            visitQuery(clause);
            BoolClause unaryNode = new BoolClause(BoolClause.ClauseType.MUST, false);
            unaryNode.setChild(nodeStack.pop());
            node.addClause(unaryNode);
        }

        // must_not has no clause type of its own and is held as a negated MUST.
        for (QueryBuilder clause : boolQueryBuilder.mustNot()) {
            visitQuery(clause);
            BoolClause unaryNode = new BoolClause(BoolClause.ClauseType.MUST, true);
            unaryNode.setChild(nodeStack.pop());
            node.addClause(unaryNode);
        }

        for (QueryBuilder clause : boolQueryBuilder.should()) {
            visitQuery(clause);
            BoolClause unaryNode = new BoolClause(BoolClause.ClauseType.SHOULD, false);
            unaryNode.setChild(nodeStack.pop());
            node.addClause(unaryNode);
        }

        for (QueryBuilder clause : boolQueryBuilder.filter()) {
            visitQuery(clause);

            BoolClause unaryNode = new BoolClause(BoolClause.ClauseType.FILTER, false);
            unaryNode.setChild(nodeStack.pop());
            node.addClause(unaryNode);
        }

        // An empty bool query still pushes a node, with no clauses.
        nodeStack.push(node);
    }

    @Override
    public void visitBoostingQuery(BoostingQueryBuilder boostingQueryBuilder) {
        // The positive query becomes MUST and the negative one a non-negated SHOULD; they are
        // visited in that order so each pop takes the matching node.
        ExprTreeNode.BoostingNode node = new ExprTreeNode.BoostingNode();
        node.setQueryName(boostingQueryBuilder.queryName());
        node.setBoost(boostingQueryBuilder.boost());
        node.setNegativeBoost(boostingQueryBuilder.negativeBoost());

        visitQuery(boostingQueryBuilder.positiveQuery());
        BoolClause positiveQuery = new BoolClause(BoolClause.ClauseType.MUST, false);
        positiveQuery.setChild(nodeStack.pop());
        node.setPositiveQuery(positiveQuery);

        visitQuery(boostingQueryBuilder.negativeQuery());
        BoolClause negativeQuery = new BoolClause(BoolClause.ClauseType.SHOULD, false);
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
        ExprTreeNode.ConstantScoreNode node = new ExprTreeNode.ConstantScoreNode();
        node.setQueryName(constantScoreQueryBuilder.queryName());
        node.setBoost(constantScoreQueryBuilder.boost());

        visitQuery(constantScoreQueryBuilder.innerQuery());
        // The inner query is held as FILTER, matching the filter context of constant_score.
        BoolClause innerQuery = new BoolClause(BoolClause.ClauseType.FILTER, false);
        innerQuery.setChild(nodeStack.pop());
        node.setInnerQuery(innerQuery);

        nodeStack.push(node);
    }

    @Override
    public void visitDisMaxQuery(DisMaxQueryBuilder disMaxQueryBuilder) {
        ExprTreeNode.DisMaxNode node = new ExprTreeNode.DisMaxNode();
        node.setQueryName(disMaxQueryBuilder.queryName());
        node.setBoost(disMaxQueryBuilder.boost());
        node.setTieBreaker(disMaxQueryBuilder.tieBreaker());

        // Each inner query becomes a SHOULD clause, in input order.
        for (QueryBuilder innerQuery : disMaxQueryBuilder.innerQueries()) {
            visitQuery(innerQuery);
            BoolClause unaryNode = new BoolClause(BoolClause.ClauseType.SHOULD, false);
            unaryNode.setChild(nodeStack.pop());
            node.addClause(unaryNode);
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
        // The main query is visited and popped first, as a FILTER clause, before any filter
        // function pushes its own node.
        visitQuery(functionScoreQueryBuilder.query());
        BoolClause innerQuery = new BoolClause(BoolClause.ClauseType.FILTER, false);
        innerQuery.setChild(nodeStack.pop());

        FunctionScoreQueryBuilder.FilterFunctionBuilder[] filterFunctionBuilders = functionScoreQueryBuilder
          .filterFunctionBuilders();
        List<ExprTreeNode.FilterFunctionNode> filters = new ArrayList<>();
        // A null or empty function array gives an empty filter list.
        if (filterFunctionBuilders != null && filterFunctionBuilders.length > 0) {

            Arrays.stream(filterFunctionBuilders).forEach(filterFunctionBuilder -> {
                // visitFilterFunction pushes one node for the function's filter, popped straight
                // into a FilterFunctionNode together with the function's score function.
                visitFilterFunction(filterFunctionBuilder);
                ExprTreeNode.FilterFunctionNode filterNode = new ExprTreeNode.FilterFunctionNode(filterFunctionBuilder.getScoreFunction());
                filterNode.setChild(nodeStack.pop());
                filters.add(filterNode);
            });
        }

        ExprTreeNode.FunctionScoreNode node = new ExprTreeNode.FunctionScoreNode(innerQuery, filters);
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
        // has_child and has_parent arrive as plain QueryBuilder and are kept as opaque leaves.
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
        ExprTreeNode.JoinExprNode node = new ExprTreeNode.JoinExprNode(joinQueryBuilder);
        // The path copies every counter from root to current level, read head to tail.
        node.setPath(pathCounters.stream().mapToInt(Integer::intValue).toArray());
        // Opens a level starting at zero for joins nested in this join's inner request.
        pathCounters.add(0);
        // Runs on the inner search request before its query is read and visited.
        IndexedSearchNode.ensureQueryPresent(joinQueryBuilder.getSearchRequest());
        
        visitQuery(joinQueryBuilder.getSearchRequest().source().query());
        // Drops the nested level before popping the inner node into a FILTER clause.
        pathCounters.removeLast();
        BoolClause innerQuery = new BoolClause(BoolClause.ClauseType.FILTER, false);
        innerQuery.setChild(nodeStack.pop());
        node.setInnerQuery(innerQuery);
        // Increments this level's counter so the next sibling join gets the next number.
        pathCounters.add(pathCounters.pollLast() + 1);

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
        // Nested queries are kept whole as leaves; their inner query is not visited here.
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
        ExprTreeNode.ScriptScoreNode node = new ExprTreeNode.ScriptScoreNode();
        node.setQueryName(scriptScoreQueryBuilder.queryName());
        node.setBoost(scriptScoreQueryBuilder.boost());
        node.setMinScore(scriptScoreQueryBuilder.getMinScore());
        // The script comes from parseScript before the inner query is visited; that query stays a
        // MUST clause.
        node.setScript(parseScript(scriptScoreQueryBuilder));
        visitQuery(scriptScoreQueryBuilder.query());
        BoolClause innerQuery = new BoolClause(BoolClause.ClauseType.MUST, false);
        innerQuery.setChild(nodeStack.pop());
        node.setInnerQuery(innerQuery);
        nodeStack.push(node);
    }

    // Serializes the query to JSON and parses its script field back into a Script
    private static Script parseScript(ScriptScoreQueryBuilder scriptScoreQueryBuilder) {
        try {
          XContentBuilder jsonBuilder = XContentFactory.jsonBuilder();
          scriptScoreQueryBuilder.toXContent(jsonBuilder, ToXContent.EMPTY_PARAMS);
          // Round-trips the builder through JSON; the body sits under the query's name and the
          // script under the script field's preferred name.
          Map<String,Object> parsed = XContentHelper.convertToMap(BytesReference.bytes(jsonBuilder), true, XContentType.JSON)
              .v2();
          // Unchecked cast of the query body map.
          Map<String,Object> q = (Map<String, Object>) parsed.get(scriptScoreQueryBuilder.getName());
          return Script.parse(q.get(ScriptScoreQueryBuilder.SCRIPT_FIELD.getPreferredName()));
        }
      catch (
          IOException e)
        {
          // An IOException while writing or reading the JSON becomes a parse exception naming the
          // query.
          throw new ElasticsearchParseException("Could not parse the script from {}", e , scriptScoreQueryBuilder.getName());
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
        // The wrapped query source is not parsed; it stays one leaf.
        pushLeaf(wrapperQueryBuilder);
    }

    @Override
    public void visitGeoPolygonQuery(GeoPolygonQueryBuilder geoPolygonQueryBuilder) {
        pushLeaf(geoPolygonQueryBuilder);
    }

    /**
     * Leaf queries are stored whole in a LeafNode and pushed like any other result, keeping one
     * node per visit.
     */
    private void pushLeaf(QueryBuilder queryBuilder) {
        nodeStack.push(new LeafNode<>(queryBuilder));
    }
}
