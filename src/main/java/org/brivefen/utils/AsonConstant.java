/*
 * Wraps any value as a constant whose value() returns it and whose toString() returns a given
 * label; null always maps to the shared NULL_CONSTANT.
 */
package org.brivefen.utils;

/**
 * ASON constants
 *
 */
@FunctionalInterface
public interface AsonConstant {

    AsonConstant NULL_CONSTANT = constant("null", null);

    Object value();

    static AsonConstant constant(final Object val) {
        if (val == null) {
            return NULL_CONSTANT;
        }
        // The label defaults to the value's own toString().
        return constant(val.toString(), val);
    }

    static AsonConstant constant(final String str, final Object val) {
        return new AsonConstant() {
            @Override
            public Object value() {
                return val;
            }

            @Override
            public String toString() {
                return str;
            }
        };
    }

}
