package io.siren.federate.core.action.support;

import io.siren.federate.core.io.cache.DataId;

/**
 * Common interface for the task requests that name the staged data their task writes.
 *
 * @param <R> Request type (used for fluent setters).
 */
public interface DataIoAware<R extends DataIoAware<R>> {

    /**
     * Returns the request itself so setters can be chained.
     */
    R setDataOutput(DataId dataOutput);

    DataId getDataOutput();

}
