package io.siren.federate.core.action.support;

import io.siren.federate.core.io.cache.DataId;

/**
 * Owner of an {@link OutputDataCarrier}; setting the output data id delegates to the carrier.
 */
public interface OutputDataOwner<B extends OutputDataOwner<B>> {
    OutputDataCarrier<?> getOutputCarrier();

    default B setOutputDataId(final DataId dataId) {
        getOutputCarrier().setOutputDataId(dataId);
        // Unchecked cast, valid only when B is the implementing type itself.
        return (B) this;
    }
}
