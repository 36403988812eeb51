/*
 * A RecordBatch paired with string-keyed side objects that pipeline stages attach and look up by
 * type.
 */
package io.siren.federate.core.task.pipeline;

import io.siren.federate.core.io.container.RecordBatch;

public interface Batch {
    RecordBatch getContainer();
    boolean hasMetaObject(String key);
    void putMetaObject(String key, Object object);
    <T> T getMetaObject(String key, Class<T> clazz);
}
