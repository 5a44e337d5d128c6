/*
 * Single-method contract turning an arbitrary input object into a parsed value.
 */
package org.brivefen.utils;

@FunctionalInterface
public interface ObjectParser{
    Object parse(Object obj);
}
