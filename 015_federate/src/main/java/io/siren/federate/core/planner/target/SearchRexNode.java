/*
 * Wraps a search as a Calcite row expression so it can travel through a relational plan. It holds
 * an expression tree of query clauses, the SearchRequest to run and the row type it yields. Plan
 * rewriters are applied through applyVisitor, and buildSearchRequest then turns the current tree
 * into the request's query. Equality, hashing and the digest depend on the tree and the type,
 * never on the request.
 */
package io.siren.federate.core.planner.target;

import io.siren.federate.core.codec.ClusterContext;
import io.siren.federate.core.planner.querytree.ExpressionTree;
import io.siren.federate.core.planner.querytree.ExpressionTreeUtil;
import io.siren.federate.core.planner.querytree.PlanRewriter;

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
import org.elasticsearch.search.builder.PointInTimeBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;

public class SearchRexNode extends RexNode {

  private ExpressionTree expressionTree;
  private final SearchRequest searchRequest;
  private final RelDataType relType;

  public SearchRexNode(final ExpressionTree expressionTree, final SearchRequest searchRequest, final RelDataType type) {
    this.expressionTree = Objects.requireNonNull(expressionTree);
    this.searchRequest = Objects.requireNonNull(searchRequest);
    this.relType = Objects.requireNonNull(type);
  }

  public SearchRexNode cloneWith(final ClusterContext searchRequestCloner) {
    // The search request is copied through the cluster context while the expression tree reference
    // is shared; applyVisitor on either node reassigns only its own field.
    return new SearchRexNode(this.expressionTree, searchRequestCloner.copySearchRequest(this.searchRequest), this.relType);
  }

  public SearchRequest buildSearchRequest() {
    // Mutates and returns the held request, replacing any earlier query, so each call reflects the
    // tree as it is now.
    this.searchRequest.source().query(ExpressionTreeUtil.toQueryBuilder(this.expressionTree));
    return this.searchRequest;
  }

  public ExpressionTree getExpressionTree() {
    return this.expressionTree;
  }

  public void applyVisitor(final PlanRewriter visitor) {
    this.expressionTree = this.expressionTree.accept(visitor);
    // Clearing the cached digest makes toString rebuild it from the rewritten tree.
    this.digest = null;
  }

  public String getPreference() {
    return this.searchRequest.preference();
  }

  public Map<String, Object> getRuntimeMappings() {
    return this.searchRequest.source().runtimeMappings();
  }

  public SearchSourceBuilder setRuntimeMappings(final Map<String, Object> runtimeMappings) {
    return this.searchRequest.source().runtimeMappings(runtimeMappings);
  }

  public IndicesOptions getIndicesOptions() {
    return this.searchRequest.indicesOptions();
  }

  public PointInTimeBuilder getPointInTimeBuilder() {
    return this.searchRequest.pointInTimeBuilder();
  }

  public String[] getIndices() {
    return this.searchRequest.indices();
  }

  @Override
  public RelDataType getType() {
    return this.relType;
  }

  @Override
  public <R> R accept(final RexVisitor<R> visitor) {
    // Calcite visitors see this node as a NULL literal of the same row type instead of descending
    // into the search.
    return visitor.visitLiteral(RexLiteral.fromJdbcString(this.relType, SqlTypeName.NULL, ""));
  }

  @Override
  public <R, P> R accept(final RexBiVisitor<R, P> visitor, final P arg) {
    return null;
  }

  @Override
  public String toString() {
    if (this.digest == null) {
      try {
        final var stringBuilder = new StringBuilder();
        // The digest is cached in the inherited field and built from the tree's hash code, giving
        // for example 'SearchRequest{12345}'.
        this.digest = stringBuilder.append("SearchRequest{")
                                   .append(this.expressionTree.hashCode())
                                   .append('}')
                                   .toString();
      } catch (final Exception e) {
        // If building fails, an error JSON holding the stack trace is returned without being
        // cached, so the next call tries again.
        final var stringBuilder = new StringBuilder();
        return stringBuilder.append("{ \"error\" : \"")
                            .append(ExceptionsHelper.stackTrace(e))
                            .append("\"}")
                            .toString();
      }
    }
    return this.digest;
  }

  @Override
  public boolean equals(final Object obj) {
    // The search request is not compared, so two nodes with the same tree and type but different
    // requests are equal.
    return (obj instanceof SearchRexNode rex)
           && (Objects.equals(this.expressionTree, rex.getExpressionTree()) && Objects.equals(this.relType,
                                                                                              rex.getType()));
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.expressionTree, this.relType);
  }
}
