package io.siren.federate.core.task.exec;

import io.siren.federate.core.io.rowset.VectorContainer;

/**
 * The unit passed along a pipeline: rows in a VectorContainer plus keyed metadata. Stages can add
 * meta-objects but cannot overwrite them.
 */
public interface Batch {
    /**
     * @return the current VectorContainer.
     */
    VectorContainer getContainer();

    /**
     * @param key key
     * @return {@code true} if and only if this batch holds a meta-object associated
     * with {@code key}
     */
    boolean hasKey(String key);

    /**
     * Attaches a meta-object to this Batch and associates it with
     * {@code key}.
     *
     * @param key    the key with which to associate the meta-object
     * @param object the meta-object
     * @throws IllegalStateException if a meta-object was already associated with
     *                               {@code key}
     */
    void put(String key, Object object);

    /**
     * @param key   The key associated with the meta-object
     * @param clazz The type {@code clazz} is the class of {@code T}
     * @param <T>   The type to which to cast the meta-object associted with
     *              {@code key}
     * @return The meta-object associted with {@code key} if it exists
     * @throws IllegalArgumentException if the key is not associated with a
     *                                  value that can be cast to {@code clazz}
     */
    <T> T get(String key, Class<T> clazz);
}
