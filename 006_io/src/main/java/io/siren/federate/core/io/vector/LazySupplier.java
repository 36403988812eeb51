/*
 * Calls the wrapped supplier on the first get only, caches its result (even null), then drops the
 * supplier.
 */
package io.siren.federate.core.io.vector;

import java.util.function.Supplier;

public class LazySupplier<T> implements Supplier<T>{
    private Supplier<T> supplier;
    private T value;

    public LazySupplier(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    @Override
    public T get() {
    	if (supplier != null) {
	        value = supplier.get();
	        supplier = null;
	    }
        return value;
    }
}
