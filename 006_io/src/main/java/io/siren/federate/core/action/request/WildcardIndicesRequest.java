/*
 * Makes a request target every index: indices() always gives the single pattern "*" with lenient
 * expand-open options, and replacing the indices is ignored, returning this unchanged.
 */
package io.siren.federate.core.action.request;

import org.elasticsearch.action.IndicesRequest;
import org.elasticsearch.action.support.IndicesOptions;

public interface WildcardIndicesRequest extends IndicesRequest.Replaceable {

  @Override
  default String[] indices() {
    return new String[] {"*"};
  }

  @Override
  default IndicesOptions indicesOptions() {
    return IndicesOptions.lenientExpandOpen();
  }

  @Override
  default IndicesRequest indices(String... indices) {
    return this;
  }
}
