/*
 * Creates an empty MultiGetShardResponse through reflection inside a privileged block, after the
 * special permission check. It takes the first declared constructor, makes it accessible and calls
 * it with no arguments; any exception along the way is replaced by an ElasticsearchException.
 * Callers then fill the result by adding entries or by reading it from a stream.
 */
package io.siren.federate.connector.mget;

import java.lang.reflect.Constructor;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.SpecialPermission;
import org.elasticsearch.action.get.MultiGetShardResponse;

/**
 * Helper for Multiget Connector
 */
public class MultiGetShardResponseFactory {

    /**
     * Create new MultiGetShardResponse instance
     */
    public static MultiGetShardResponse createEmptyResponse() {
        SpecialPermission.check();
        return AccessController.doPrivileged(
                (PrivilegedAction<MultiGetShardResponse>) () -> {
                    try {
                        final Constructor<MultiGetShardResponse>[] constructors =
                                (Constructor<MultiGetShardResponse>[]) MultiGetShardResponse.class.getDeclaredConstructors();
                        constructors[0].setAccessible(true);
                        return constructors[0].newInstance();
                    } catch (Exception ex) {
                        throw new ElasticsearchException("Fail on new MultiGetShardResponse instance creation");
                    }
                }
        );
    }
}
