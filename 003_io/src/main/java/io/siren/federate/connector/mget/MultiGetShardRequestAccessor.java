/*
 * Reads the items and locations lists that MultiGetShardRequest keeps in private fields, using
 * reflection. Each getter first checks the special permission and then does the lookup inside a
 * privileged block, so setAccessible is allowed under a security manager. If the field cannot be
 * found or read, the getter returns a new empty list instead of failing, and callers then see no
 * items.
 */
package io.siren.federate.connector.mget;

import com.carrotsearch.hppc.IntArrayList;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.SpecialPermission;
import org.elasticsearch.action.get.MultiGetRequest;
import org.elasticsearch.action.get.MultiGetShardRequest;

/**
 * Accessor for MultiGetShardRequest private data
 */
public class MultiGetShardRequestAccessor {
    private final MultiGetShardRequest request;

    public MultiGetShardRequestAccessor(final MultiGetShardRequest request) {
        this.request = request;
    }

    public List<MultiGetRequest.Item> getItems() {
        SpecialPermission.check();
        return AccessController.doPrivileged(
                (PrivilegedAction<List<MultiGetRequest.Item>>) () -> {
                    try {
                        final Field items = MultiGetShardRequest.class.getDeclaredField("items");
                        items.setAccessible(true);
                        // Returns the request's own list object, not a copy, so any change to it
                        // also changes the request.
                        return (List<MultiGetRequest.Item>) items.get(request);
                    } catch (NoSuchFieldException | IllegalAccessException ex) {
                        return new ArrayList<>();
                    }
                }
        );
    }

    public IntArrayList getLocations() {
        SpecialPermission.check();
        return AccessController.doPrivileged(
                (PrivilegedAction<IntArrayList>) () -> {
                    try {
                        final Field locations = MultiGetShardRequest.class.getDeclaredField("locations");
                        locations.setAccessible(true);
                        return (IntArrayList) locations.get(request);
                    } catch (NoSuchFieldException | IllegalAccessException ex) {
                        return new IntArrayList();
                    }
                }
        );
    }
}
