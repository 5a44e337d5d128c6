package com.vallelia.jaws.billing.utils;

/**
 * Local counterpart of java.util.function.Supplier, used to pass debug log arguments lazily.
 */
@FunctionalInterface
public interface Supplier<T> {
    /**
     * Gets a result.
     *
     * @return a result
     */
    T get();
}
