/*
 * Mixin that forwards the output DataId to the object returned by getOutputBuilder, ignores that
 * builder's return value, and returns this object cast to its own type B, so chained calls keep
 * the caller's type.
 */
package io.siren.federate.core.action.builder;

import io.siren.federate.core.io.cache.DataId;

public interface OutputSettable<B extends OutputSettable<B>> {

    default B setOutputDataId(DataId inputDataId) {
        this.getOutputBuilder().setOutputDataId(inputDataId);
        return (B) this;
    }

    OutputBuilder<?> getOutputBuilder();

}
