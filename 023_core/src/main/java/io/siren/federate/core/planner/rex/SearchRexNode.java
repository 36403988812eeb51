/*
 * Carries a search request and its query expression tree through Calcite as a RexNode of a fixed
 * row type. The expression tree is the source of the query: buildSearchRequest writes it into the
 * held request, and applyVisitor replaces it and clears the cached digest. Equality, hashing and
 * the digest depend on the tree and type only, not on the request, and plain Rex visitors see the
 * node as a NULL literal of its type.
 */
package io.siren.federate.core.planner.rex;

import io.siren.federate.core.util.SearchRequestCloner;
import io.siren.federate.core.planner.calcite.expression.ExpressionTreeUtils;
import io.siren.federate.core.planner.calcite.expression.TreeNode;
import io.siren.federate.core.planner.calcite.expression.TreeVisitor;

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

  /**
   * Not final because applyVisitor replaces it with the visitor's result.
   */
  private TreeNode expressionTree;

  private final SearchRequest searchRequest;

  private final RelDataType type;

  public SearchRexNode(TreeNode expressionTree, SearchRequest searchRequest, RelDataType type) {
    this.expressionTree = Objects.requireNonNull(expressionTree);
    this.searchRequest = Objects.requireNonNull(searchRequest);
    this.type = Objects.requireNonNull(type);
  }

  public SearchRexNode copy(SearchRequestCloner searchRequestCloner) {
    // The copy shares the same expression tree reference but gets its own cloned request, so later
    // query or runtime-mapping changes on either request do not affect the other.
    return new SearchRexNode(expressionTree, searchRequestCloner.cloneRequest(searchRequest), type);
  }

  public SearchRequest buildSearchRequest() {
    // Mutates and returns the held request itself, overwriting any query already in its source
    // with one built from the current tree.
    searchRequest.source().query(ExpressionTreeUtils.toQuery(expressionTree));
    return searchRequest;
  }

  public TreeNode getExpressionTree() {
    return expressionTree;
  }

  public void applyVisitor(TreeVisitor visitor) {
    this.expressionTree = expressionTree.accept(visitor);
    // Clearing the digest forces toString to rebuild it from the new tree on its next call.
    this.digest = null;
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

  @Override
  public RelDataType getType() {
    return type;
  }

  @Override
  public <R> R accept(RexVisitor<R> visitor) {
    // A RexVisitor is shown a NULL literal of this node's type, built from an empty string,
    // instead of the search request.
    return visitor.visitLiteral(RexLiteral.fromJdbcString(type, SqlTypeName.NULL, ""));
  }

  @Override
  public <R, P> R accept(RexBiVisitor<R, P> visitor, P arg) {
    // Bi-visitors always get null back.
    return null;
  }

  @Override
  public String toString() {
    // The digest is built lazily as SearchRequest{hash} from the tree's hashCode; if that throws,
    // an error string with the stack trace is returned without being cached, so the next call
    // tries again.
    if (digest == null) {
      try {
        StringBuilder stringBuilder = new StringBuilder();
        digest = stringBuilder
            .append("SearchRequest{")
            .append(expressionTree.hashCode())
            .append('}')
            .toString();
      } catch (Exception e) {
        StringBuilder stringBuilder = new StringBuilder();
        return stringBuilder
            .append("{ \"error\" : \"")
            .append(ExceptionsHelper.stackTrace(e))
            .append("\"}")
            .toString();
      }
    }
    return digest;
  }

  @Override
  public boolean equals(Object obj) {
    // The request is not compared, so two nodes with equal trees and types but different indices
    // or runtime mappings count as equal.
    return obj instanceof SearchRexNode rex &&
        Objects.equals(expressionTree, rex.getExpressionTree()) &&
        Objects.equals(type, rex.getType());
  }

  @Override
  public int hashCode() {
    return Objects.hash(expressionTree, type);
  }
}
