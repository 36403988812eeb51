/*
 * Wraps an Elasticsearch SearchRequest as a Calcite row-expression node, so a search can sit in an
 * expression tree with its join Dewey path and aggregation path. The four values are set once at
 * construction and exposed through getters. Equality and hashing compare all four, while the
 * cached string digest shows only the join path and the aggregation path. A single-argument
 * visitor never reaches the request: it is handed a NULL-typed literal of the node's type instead.
 */
package io.siren.federate.core.planner.rex;

import io.siren.federate.core.planner.rewrite.DeweyPath;

import java.util.List;
import java.util.Objects;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBiVisitor;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexVisitor;
import org.apache.calcite.sql.type.SqlTypeName;
import org.elasticsearch.ExceptionsHelper;
import org.elasticsearch.action.search.SearchRequest;

public class SearchRequestRexNode extends RexNode {

  private final SearchRequest request;
  private final RelDataType type;
  private final DeweyPath joinDeweyPath;
  private final List<String> aggregationPath;

  /**
   * Package-private, so nodes are built from within this package. No argument is checked, so null
   * values are kept as given and later compared with Objects.equals.
   */
  SearchRequestRexNode(SearchRequest searchRequest,
                       DeweyPath joinDeweyPath,
                       RelDataType type,
                       List<String> aggregationPath) {
    this.request = searchRequest;
    this.type = type;
    this.joinDeweyPath = joinDeweyPath;
    this.aggregationPath = aggregationPath;
  }

  public SearchRequest getRequest() {
    return request;
  }

  public List<String> getAggregationPath() {
    return aggregationPath;
  }

  public DeweyPath getJoinDeweyPath() {
    return joinDeweyPath;
  }

  @Override
  public RelDataType getType() {
    return type;
  }

  @Override
  public <R> R accept(RexVisitor<R> visitor) {
    // The visitor gets a literal built from an empty string with SqlTypeName.NULL and this node's
    // type. A visitor walking the tree therefore treats the node as a typed null constant and does
    // not descend into the request.
    return visitor.visitLiteral(RexLiteral.fromJdbcString(this.type, SqlTypeName.NULL, ""));
  }

  @Override
  public <R, P> R accept(RexBiVisitor<R, P> visitor, P arg) {
    return null;
  }

  @Override
  public String toString() {
    // The digest is built once and cached in the inherited digest field; later calls return the
    // cached text.
    if(digest == null) {
      try {
        StringBuilder stringBuilder = new StringBuilder();
        digest = stringBuilder
                .append("SearchRequest")
                .append('{')
                .append("id=")
                .append(this.joinDeweyPath)
                .append(", ")
                .append("aggregationPath=")
                .append(this.aggregationPath)
                .append('}')
                .toString();
      } catch (Exception e) {
        // On failure the JSON-like error text with the stack trace is returned but not stored in
        // digest, so the next call tries to build the digest again.
        StringBuilder stringBuilder = new StringBuilder();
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
    // The request is part of equality even though toString omits it, so two nodes with the same
    // digest can still be unequal.
    return (
            obj instanceof SearchRequestRexNode s &&
                    (
                            Objects.equals(this.request, s.getRequest()) &&
                            Objects.equals(this.type, s.getType()) &&
                            Objects.equals(this.aggregationPath, s.aggregationPath) &&
                            Objects.equals(this.joinDeweyPath, s.getJoinDeweyPath())
                    )
    );
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, so equal nodes always produce equal hash
    // codes.
    return Objects.hash(request, type, joinDeweyPath, aggregationPath);
  }
}
