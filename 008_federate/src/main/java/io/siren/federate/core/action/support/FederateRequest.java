package io.siren.federate.core.action.support;

import org.elasticsearch.action.IndicesRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.common.Strings;

/**
 * A request of the federate internal actions, seen by the transport layer as a request on
 * indices. A request that names no indices, such as a per-node request, keeps the defaults: no
 * indices, and lenient options so that nothing is resolved for it.
 */
public interface FederateRequest extends IndicesRequest.Replaceable {

    @Override
    default String[] indices() {
        return Strings.EMPTY_ARRAY;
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
