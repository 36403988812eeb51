/*
 * A Calcite expression node that carries an Elasticsearch search request together with the
 * expression tree its query is built from; addSearchScan uses it as the argument of the table
 * function scan. Visitors may replace the tree through applyVisitor. buildRequest then writes the
 * normalized tree into the request, in place, as its query. For an aggregated tree it also
 * rewrites the filter and filters aggregations whose names, or name and key, appear in the tree.
 * Equality, hashing and the digest depend only on the tree and type, not on the request.
 */
package io.siren.federate.core.planner.rel;

import io.siren.federate.core.planner.plan.AggregatedExpressionNode;
import io.siren.federate.core.planner.plan.ExpressionNormalizer;
import io.siren.federate.core.planner.plan.TreeNode;
import io.siren.federate.core.planner.plan.TreeVisitor;
import io.siren.federate.core.util.AggregationsReset;
import io.siren.federate.core.util.SearchRequestCloner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBiVisitor;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexVisitor;
import org.apache.calcite.sql.type.SqlTypeName;
import org.elasticsearch.ExceptionsHelper;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregatorFactories;
import org.elasticsearch.search.aggregations.PipelineAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.filter.FilterAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.filter.FiltersAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.filter.FiltersAggregator;
import org.elasticsearch.search.builder.PointInTimeBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;

public class SearchRexNode extends RexNode {
    /**
     * Not final because applyVisitor replaces it.
     */
    private TreeNode expressionTree;
    private final SearchRequest searchRequest;
    private final RelDataType type;

    public SearchRexNode(TreeNode expressionTree, SearchRequest searchRequest, RelDataType type) {
        this.expressionTree = Objects.requireNonNull(expressionTree);
        this.searchRequest = Objects.requireNonNull(searchRequest);
        this.type = Objects.requireNonNull(type);
    }

    public SearchRexNode cloneWith(SearchRequestCloner searchRequestCloner) {
        // Only the request is cloned; the new node starts from the same tree object.
        return new SearchRexNode(expressionTree, searchRequestCloner.cloneRequest(searchRequest), type);
    }

    /**
     * Mutates the held request and returns that same object, so every holder of the request sees
     * the changes. The request must have a source.
     */
    public SearchRequest buildRequest() {
        switch (expressionTree) {
            case final AggregatedExpressionNode aggregationsExpressionTreeNode -> {
                // For an aggregated tree, the query comes from its child; the aggregations are
                // handled separately below.
                searchRequest.source().query(ExpressionNormalizer.normalize(aggregationsExpressionTreeNode.getChild()));
                // Rewriting happens only when the request has aggregations and the tree has at
                // least one to substitute; otherwise the existing aggregations are left untouched.
                if (searchRequest.source().aggregations() != null && aggregationsExpressionTreeNode.getAggregations().size() > 0) {
                    final AggregatorFactories.Builder aggregations = searchRequest.source().aggregations();
                    final AggregatorFactories.Builder rewrittenAggregations = AggregatorFactories.builder();
                    // Top-level aggregations are deep-copied with rewriteAggregation applied.
                    // Pipeline aggregations are re-added unchanged.
                    aggregations.getAggregatorFactories().forEach(af -> rewrittenAggregations.addAggregator(AggregationBuilder.deepCopy(af, this::rewriteAggregation)));
                    aggregations.getPipelineAggregatorFactories().forEach(rewrittenAggregations::addPipelineAggregator);
                    // Reset aggregations
                    AggregationsReset.clearAggregations(searchRequest.source());
                    // Installed after the reset, so the request holds only the rewritten
                    // aggregations.
                    searchRequest.source().aggregationsBuilder(rewrittenAggregations);
                }
            }
            default -> searchRequest.source().query(ExpressionNormalizer.normalize(expressionTree));
        }
        return searchRequest;
    }

    private AggregationBuilder rewriteAggregation(AggregationBuilder agg) {
        // Only called from the aggregated branch of buildRequest, where this cast holds.
        final AggregatedExpressionNode treeNode = (AggregatedExpressionNode) expressionTree;
        // A filter aggregation is rewritten when the tree has an expression under its name. A
        // filters aggregation is rewritten when the tree has one for any of its keys.
        final AggregationBuilder builder = switch (agg) {
            case final FilterAggregationBuilder fab when
                    treeNode.hasAggregation(agg.getName()) -> rewriteFilter(fab, treeNode);
            case final FiltersAggregationBuilder fab when
                    fab.filters().stream().anyMatch(f -> treeNode.hasKeyedAggregation(fab.getName(), f.key())) -> rewriteFilters(fab, treeNode);
            default -> agg;
        };
        // A rewritten builder starts without metadata or children. The original's metadata (copied
        // into a new map), sub-aggregations and pipeline sub-aggregations are therefore added to
        // it.
        if (!Objects.equals(builder, agg)) {
            final var meta = agg.getMetadata();
            if (meta != null) {
                builder.setMetadata(new HashMap<>(meta));
            }
            for (final AggregationBuilder subAggregation : agg.getSubAggregations()) {
                builder.subAggregation(subAggregation);
            }
            for (final PipelineAggregationBuilder subPipelineAggregation : agg.getPipelineAggregations()) {
                builder.subAggregation(subPipelineAggregation);
            }
        }
        return builder;
    }

    private FiltersAggregationBuilder rewriteFilters(FiltersAggregationBuilder fab, AggregatedExpressionNode treeNode) {
        // Each keyed filter keeps its key, and its query is replaced by the normalized tree
        // expression when one exists. Example: for a filters aggregation "f" with keys a and b,
        // where the tree has only (f, a), filter a gets the tree query and b keeps its original
        // query.
        final List<FiltersAggregator.KeyedFilter> filters = fab.filters().stream()
                .map(f -> new FiltersAggregator.KeyedFilter(f.key(),
                        treeNode.hasKeyedAggregation(fab.getName(), f.key()) ?
                                ExpressionNormalizer.normalize(treeNode.getKeyedAggregation(fab.getName(), f.key())) :
                                f.filter()))
                .toList();
        final FiltersAggregationBuilder filter;
        // The keyed or anonymous constructor is chosen to match the original, so the request keeps
        // the form it asked for.
        if (fab.isKeyed()) {
            filter = new FiltersAggregationBuilder(fab.getName(), filters.toArray(new FiltersAggregator.KeyedFilter[0]));
        } else {
            filter = new FiltersAggregationBuilder(fab.getName(), filters.stream().map(FiltersAggregator.KeyedFilter::filter).toList().toArray(new QueryBuilder[0]));
        }
        // The other-bucket flag is always copied; the other-bucket key only when it is set.
        filter.otherBucket(fab.otherBucket());
        if (fab.otherBucketKey() != null) {
            filter.otherBucketKey(fab.otherBucketKey());
        }
        return filter;
    }

    private FilterAggregationBuilder rewriteFilter(FilterAggregationBuilder fab, AggregatedExpressionNode treeNode) {
        // The filter's query becomes the normalized tree expression stored under the same name.
        return new FilterAggregationBuilder(fab.getName(), ExpressionNormalizer.normalize(treeNode.getAggregation(fab.getName())));
    }

    public TreeNode getExpressionTree() {
        return expressionTree;
    }

    public void applyVisitor(TreeVisitor visitor) {
        // Clearing the digest makes toString rebuild it from the new tree.
        expressionTree = expressionTree.accept(visitor);
        digest = null;
    }

    public String getPreference() {
        return searchRequest.preference();
    }

    public Map<String, Object> getRuntimeMappings() {
        return searchRequest.source().runtimeMappings();
    }

    public SearchSourceBuilder setRuntimeMappings(Map<String, Object> runtimeMappings) {
        return searchRequest.source().runtimeMappings(runtimeMappings);
    }

    public IndicesOptions getIndicesOptions() {
        return searchRequest.indicesOptions();
    }

    public PointInTimeBuilder getPointInTimeBuilder() {
        return searchRequest.pointInTimeBuilder();
    }

    public String[] getIndices() {
        return searchRequest.indices();
    }

    /**
     * The "project" entry of the request's ext section, where the project clause of a search is
     * moved to, or null when the request has none.
     */
    public org.elasticsearch.search.SearchExtBuilder getProjectClause() {
        if (searchRequest.source() == null) {
            return null;
        }
        return searchRequest.source().ext().stream()
                .filter(ext -> "project".equals(ext.getWriteableName()))
                .findFirst().orElse(null);
    }

    @Override
    public RelDataType getType() {
        return type;
    }

    @Override
    public <R> R accept(RexVisitor<R> visitor) {
        // Rex visitors are handed a literal of this node's type with SqlTypeName.NULL instead of
        // the node itself, so they never reach the request or the tree.
        return visitor.visitLiteral(RexLiteral.fromJdbcString(type, SqlTypeName.NULL, ""));
    }

    @Override
    public <R, P> R accept(RexBiVisitor<R, P> visitor, P arg) {
        // Bi-visitors are never called; null is returned.
        return null;
    }

    @Override
    public String toString() {
        // The digest is built from the tree's hashCode and cached until applyVisitor clears it, so
        // trees with equal hash codes give equal digests.
        if (digest == null) {
            try {
                final StringBuilder stringBuilder = new StringBuilder();
                digest = stringBuilder.append("SearchRequest{")
                        .append(expressionTree.hashCode())
                        .append('}')
                        .toString();
            } catch (Exception e) {
                // On failure, the stack trace is returned in a small JSON-like string and nothing
                // is cached, so the next call tries again.
                final StringBuilder stringBuilder = new StringBuilder();
                return stringBuilder.append("{ \"error\" : \"")
                        .append(ExceptionsHelper.stackTrace(e))
                        .append("\"}")
                        .toString();
            }
        }
        return digest;
    }


    @Override
    public boolean equals(Object obj) {
        // The request is ignored here: two nodes with equal trees and types are equal even if
        // their requests differ.
        return obj instanceof SearchRexNode rex && (
            Objects.equals(expressionTree, rex.getExpressionTree()) &&
            Objects.equals(type, rex.getType())
        );
    }

    @Override
    public int hashCode() {
        return Objects.hash(expressionTree, type);
    }
}
