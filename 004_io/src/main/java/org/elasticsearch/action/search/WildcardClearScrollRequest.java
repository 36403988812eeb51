/*
 * Extends the clear scroll request so that, as an IndicesRequest, it always names the wildcard
 * over open indices and ignores replacement indices.
 */
package org.elasticsearch.action.search;

import java.io.IOException;

import org.elasticsearch.action.IndicesRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.common.io.stream.StreamInput;

public class WildcardClearScrollRequest extends ClearScrollRequest implements IndicesRequest, IndicesRequest.Replaceable {

    public WildcardClearScrollRequest() {
    }

    /**
     * Reads only the parent's serialized form; no extra fields are added.
     */
    public WildcardClearScrollRequest(StreamInput in) throws IOException {
        super(in);
    }

    @Override
    public String[] indices() {
        // Always reports the wildcard, whatever scroll ids it holds.
        return new String[]{ "*" };
    }

    @Override
    public IndicesOptions indicesOptions() {
        // Unavailable indices are ignored, and a wildcard that matches no index is allowed.
        return IndicesOptions.lenientExpandOpen();
    }

    @Override
    public IndicesRequest indices(String... indices) {
        // Replacement indices are ignored; the wildcard stays.
        return this;
    }
}
