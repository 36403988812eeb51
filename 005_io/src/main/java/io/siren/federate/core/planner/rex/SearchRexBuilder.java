/*
 * Extends Calcite's RexBuilder with one extra factory that wraps an Elasticsearch SearchRequest
 * and its join position into a SearchRexNode.
 */
package io.siren.federate.core.planner.rex;

import io.siren.federate.core.planner.join.JoinPosition;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rex.RexBuilder;
import org.elasticsearch.action.search.SearchRequest;

public class SearchRexBuilder extends RexBuilder {

  /**
   * Creates a SearchRexBuilder.
   *
   * @param typeFactory Type factory
   */
  public SearchRexBuilder(RelDataTypeFactory typeFactory) {
    super(typeFactory);
  }

  public SearchRexNode makeSearchRequest(SearchRequest searchRequest,
      JoinPosition joinPosition) {

    // The node's type is a Java type for SearchRequest made by this builder's type factory, and it
    // takes part in the node's equality and hash code.
    RelDataType type = this.typeFactory.createJavaType(SearchRequest.class);
    return new SearchRexNode(searchRequest, joinPosition, type);
  }

}
