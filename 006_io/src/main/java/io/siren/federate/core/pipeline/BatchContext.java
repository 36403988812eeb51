package io.siren.federate.core.pipeline;

import io.siren.federate.core.io.rowset.VectorContainer;

/**
 * Context around a Batch of vectors. Multiple objects can
 * be stored in the context using keys.
 */
public interface BatchContext {
    VectorContainer getContainer();

    boolean contains(String key);

    /**
     * Each key is meant to be set once. Batch throws IllegalStateException when a key is already
     * set.
     */
    void put(String key, Object object);

    <T> T get(String key, Class<T> clazz);
}
