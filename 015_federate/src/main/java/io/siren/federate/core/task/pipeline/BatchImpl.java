/*
 * Holds one RecordBatch and a HashMap of metadata objects; keys are write-once, and reads are
 * checked against the requested class.
 */
package io.siren.federate.core.task.pipeline;

import java.util.HashMap;
import java.util.Map;

import io.siren.federate.core.io.container.RecordBatch;

public class BatchImpl implements Batch {

    private final RecordBatch container;
    private final Map<String, Object> metaObjects = new HashMap<>();

    public BatchImpl(RecordBatch container) {
        this.container = container;
    }

    @Override
    public RecordBatch getContainer() {
        return container;
    }

    @Override
    public boolean hasMetaObject(String key) {
        return metaObjects.containsKey(key);
    }

    @Override
    public void putMetaObject(String key, Object object) {
        // Each key can be set only once; setting it again throws IllegalStateException. A key
        // currently mapped to null counts as unset, since putIfAbsent then returns null.
        if (metaObjects.putIfAbsent(key, object) != null)
            throw new IllegalStateException("Key '" + key + "' was already set.");
    }

    @Override
    public <T> T getMetaObject(String key, Class<T> clazz) {
        // A missing key and a null value both give null, which isInstance rejects, so
        // getMetaObject throws IllegalArgumentException rather than returning null; a value whose
        // class is a subclass of clazz passes.
        var obj = metaObjects.get(key);

        if (!clazz.isInstance(obj))
            throw new IllegalArgumentException("Object associated with key '" + key + "' is not assignable to class " + clazz);

        return clazz.cast(obj);
    }

    @Override
    public String toString() {
        // Renders the container and the metadata map through their own toString.
        final StringBuffer sb = new StringBuffer("Batch{");
        sb.append("container=").append(container);
        sb.append(", metaObjects=").append(metaObjects);
        sb.append('}');
        return sb.toString();
    }
}
