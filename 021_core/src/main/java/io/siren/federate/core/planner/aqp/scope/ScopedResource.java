package io.siren.federate.core.planner.aqp.scope;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A resource that other resources are registered under, with attributes describing it.
 */
public class ScopedResource<C> extends Keyed<C> {

    private final Map<String, Object> attributes = new ConcurrentHashMap<>();

    public ScopedResource(C id) {
        super(id);
    }

    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }
}
