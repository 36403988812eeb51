package org.elasticsearch.action.search;

/**
 * A supplier for size
 */
@FunctionalInterface
public interface SizeSupplier {
    /**
     * Single abstract method, so a lambda or method reference can supply the count.
     */
    int getCount();
}
