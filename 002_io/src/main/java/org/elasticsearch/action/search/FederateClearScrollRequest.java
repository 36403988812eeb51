/*
 * A clear-scroll request that reports every open index as its target, using the "*" pattern with
 * lenient expand-open options.
 */
package org.elasticsearch.action.search;

import org.elasticsearch.action.IndicesRequest;
import org.elasticsearch.action.support.IndicesOptions;

public class FederateClearScrollRequest extends ClearScrollRequest implements IndicesRequest, IndicesRequest.Replaceable {

    @Override
    public String[] indices() {
        return new String[] {"*"};
    }

    @Override
    public IndicesOptions indicesOptions() {
        return IndicesOptions.lenientExpandOpen();
    }

    @Override
    public IndicesRequest indices(String... indices) {
        // The argument is ignored, so the reported indices stay "*" after any replacement.
        return this;
    }
}
