/*
 * Self-typed holder of an output DataId, with a setter that chains.
 */
package io.siren.federate.core.action.support;

import io.siren.federate.core.io.cache.DataId;

public interface OutputDataCarrier<R extends OutputDataCarrier<R>> {
    R setOutputDataId(DataId dataId);

    DataId getOutputDataId();
}
