/*
 * Gives IndicesRequest.Replaceable defaults for requests that target every index. indices()
 * reports the single wildcard pattern, and the options are lenient and expand to open indices. Any
 * request to replace the indices is ignored, because the setter returns this unchanged.
 */
package io.siren.federate.core.action.builder;

import org.elasticsearch.action.IndicesRequest;
import org.elasticsearch.action.support.IndicesOptions;

public interface WildcardIndicesRequest extends IndicesRequest.Replaceable {

    @Override
    default String[] indices() {
        return new String[] { "*" };
    }

    @Override
    default IndicesOptions indicesOptions() {
        return IndicesOptions.lenientExpandOpen();
    }

    @Override
    default IndicesRequest indices(String... strings) {
        return this;
    }
}
