package io.siren.federate.core.action.request;

import io.siren.federate.core.io.cache.DataId;

/**
 * Implemented by requests that have an {@link #outputDataIdHolder()}, which gives default
 * setter method for {@link DataId}.
 *
 * @param <B> A self reference
 */
public interface OutputDataIdSetter<B extends OutputDataIdSetter<B>> {

  OutputDataIdHolder<?> outputDataIdHolder();

  /** Sets the output data id on the holder. */
  default B setOutputDataId(DataId outputDataId) {
    outputDataIdHolder().setOutputDataId(outputDataId);
    return (B) this;
  }
}
