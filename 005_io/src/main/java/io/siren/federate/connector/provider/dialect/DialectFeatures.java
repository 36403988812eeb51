package io.siren.federate.connector.provider.dialect;

/**
 * Dialect capabilities with their default values.
 */
public interface DialectFeatures {

    /**
     * @return false by default
     */
    default boolean isFallbackEnabled() {
        return false;
    }

    /**
     * @return Long.MAX_VALUE by default
     */
    default Long getMaxRowCount() {
        // No row cap unless a dialect overrides this.
        return Long.MAX_VALUE;
    }

    /**
     * @return 128 by default
     */
    default Integer getMaxIdentifierLength() {
        return 128;
    }
}
