/*
 * Pairs one vector container with a map of named meta-objects that stages attach and read back
 * under a type check. Each key can be set only once.
 */
package io.siren.federate.core.task.exec;

import io.siren.federate.core.io.rowset.VectorContainer;

import java.util.HashMap;
import java.util.Map;

public class BatchImpl implements Batch {

    private final VectorContainer container;
    private final Map<String, Object> metaObjects = new HashMap<>();

    public BatchImpl(VectorContainer container) {
        this.container = container;
    }

    @Override
    public VectorContainer getContainer() {
        return container;
    }

    @Override
    public boolean hasKey(String key) {
        return metaObjects.containsKey(key);
    }

    @Override
    public void put(String key, Object object) {
        // putIfAbsent keeps the first value and throws on a repeat. A key stored with null counts
        // as absent, so a later put for it succeeds.
        if (metaObjects.putIfAbsent(key, object) != null) {
            throw new IllegalStateException(
                    "Key '" + key + "' was already set."
            );
        }
    }

    @Override
    public <T> T get(String key, Class<T> clazz) {
        Object obj = metaObjects.get(key);
        // isInstance is false for null, so a missing key throws IllegalArgumentException instead
        // of returning null.
        if (!clazz.isInstance(obj)) {
            throw new IllegalArgumentException(
                    "Object associated with key '" + key
                            + "' is not assignable to class " + clazz
            );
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
