/*
 * Functional interface taking a value of type T and returning another T.
 */
package org.brivefen.utils;

@FunctionalInterface
public interface Searchable<T> {
    T searchAny(T val);
}
