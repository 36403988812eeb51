/*
 * Holds one VectorContainer together with a map of named metadata objects that pipeline stages can
 * attach to the batch and read back by key and type.
 */
package io.siren.federate.core.pipeline;

import io.siren.federate.core.io.rowset.VectorContainer;

import java.util.HashMap;
import java.util.Map;

public class Batch implements BatchContext {
    private final VectorContainer container;
    private final Map<String, Object> metaObjects = new HashMap<>();

    public Batch(VectorContainer container) {
        this.container = container;
    }

    @Override
    public VectorContainer getContainer() {
        return container;
    }

    @Override
    public boolean contains(String key) {
        return metaObjects.containsKey(key);
    }

    @Override
    public void put(String key, Object object) {
        // A key that was first set to null can be set again without error.
        if (metaObjects.putIfAbsent(key, object) != null) throw new IllegalStateException("Key '" + key + "' was already set.");
    }

    @Override
    public <T> T get(String key, Class<T> clazz) {
        // A missing key and a null value both fail isInstance, so get throws instead of returning
        // null. A value of another type throws as well.
        Object obj = metaObjects.get(key);
        if (!clazz.isInstance(obj)) {
            throw new IllegalArgumentException("Object associated with key '" + key + "' is not assignable to class " + clazz);
        }
        return clazz.cast(obj);
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("Batch{");
        sb.append("container=").append(container);
        sb.append(", metaObjects=").append(metaObjects);
        sb.append('}');
        return sb.toString();
    }
}
