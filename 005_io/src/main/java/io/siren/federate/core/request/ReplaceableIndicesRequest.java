package io.siren.federate.core.request;

import org.elasticsearch.action.IndicesRequest;
import org.elasticsearch.action.support.IndicesOptions;

/**
 * An interface to allow to have all indices
 */
public interface ReplaceableIndicesRequest extends IndicesRequest.Replaceable {

    /**
     * Simple defaulting implementation
     */
    default String[] indices() {
        // Targets every index by default, whatever indices were set.
        return new String[] { "*" };
    }

    /**
     * Override the default indices option
     */
    default IndicesOptions indicesOptions() {
        // Lenient: missing indices are ignored and wildcards expand to open indices.
        return IndicesOptions.lenientExpandOpen();
    }

    /**
     * Ignore custom indices
     */
    default IndicesRequest indices(String... indices) {
        // Indices passed in are discarded, so indices() keeps returning the wildcard.
        return this;
    }
}
