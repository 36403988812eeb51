package io.siren.federate.connector.provider.options;

/**
 * Default pool options: pooling off, a lifetime limit of Long.MAX_VALUE, and at most 128
 * connections.
 */
public interface PoolDefaults {

    default boolean isEnabled() {
        return false;
    }

    default Long getMaxLifetime() {
        return Long.MAX_VALUE;
    }

    default Integer getMaxPoolSize() {
        return 128;
    }

}
