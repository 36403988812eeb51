/*
 * Extends Calcite's RexBuilder with one factory method that wraps a search request, its join Dewey
 * path and its aggregation path into a search node typed as the Java type of SearchRequest.
 */
package io.siren.federate.core.planner.rex;

import io.siren.federate.core.planner.plan.DeweyPath;

import java.util.List;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rex.RexBuilder;
import org.elasticsearch.action.search.SearchRequest;

public class SearchRexBuilder extends RexBuilder {

  /** Creates a RexBuilder. */
  public SearchRexBuilder(RelDataTypeFactory typeFactory) {
    super(typeFactory);
  }

  public SearchRexNode createSearchNode(SearchRequest searchRequest,
                                               DeweyPath joinDeweyPath,
                                               List<String> aggregationPath) {
    // Every node gets the same Java-class type from the builder's type factory, whatever the
    // request contains.
    RelDataType type = typeFactory.createJavaType(SearchRequest.class);
    return new SearchRexNode(searchRequest, joinDeweyPath, type, aggregationPath);
  }
}
