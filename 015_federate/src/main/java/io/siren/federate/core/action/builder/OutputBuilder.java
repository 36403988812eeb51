/*
 * Self-typed contract for an object that holds an output DataId, whose setter returns the concrete
 * type so calls can be chained.
 */
package io.siren.federate.core.action.builder;

import io.siren.federate.core.io.cache.DataId;

public interface OutputBuilder<R extends OutputBuilder<R>> {
    public R setOutputDataId(DataId inputDataId);
    public DataId getOutputDataId();
}
