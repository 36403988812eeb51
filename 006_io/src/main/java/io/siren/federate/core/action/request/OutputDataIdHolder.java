/*
 * Contract for requests that carry an output DataId, with a setter typed to the implementer for
 * chaining.
 */
package io.siren.federate.core.action.request;

import io.siren.federate.core.io.cache.DataId;

@SuppressWarnings("UnusedReturnValue")
public interface OutputDataIdHolder<R extends OutputDataIdHolder<R>> {

  R setOutputDataId(DataId outputDataId);

  DataId getOutputDataId();
}
