/*
 * Default index targeting for a request: it always targets "*" with lenient expand-open options,
 * and any call to replace the indices returns the request unchanged.
 */
package io.siren.federate.core.action.support;

import org.elasticsearch.action.IndicesRequest;
import org.elasticsearch.action.support.IndicesOptions;

public interface FederateIndicesRequest extends IndicesRequest.Replaceable {
    default String[] indices() {
        return new String[] { "*" };
    }

    default IndicesOptions indicesOptions() {
        return IndicesOptions.lenientExpandOpen();
    }

    default IndicesRequest indices(String... indices) {
        return this;
    }
}
