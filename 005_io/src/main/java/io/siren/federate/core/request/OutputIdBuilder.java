package io.siren.federate.core.request;

import io.siren.federate.core.data.DataId;

/**
 * The OutputIdBuilder type that the build has to implement.
 */
public interface OutputIdBuilder<R extends OutputIdBuilder<R>> {

    /**
     * Returns R so calls can be chained on the concrete builder type.
     */
    R setOutputDataId(DataId outputTableId);

    DataId getOutputDataId();
}
