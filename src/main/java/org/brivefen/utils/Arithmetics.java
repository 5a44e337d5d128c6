/*
 * Declares the operations of one number kind, taking and returning Objects so that callers can
 * work on any boxed number.
 */
package org.brivefen.utils;

/**
 * The arithmetic of one number kind, Numeric for integers and Fraction for decimals. A higher
 * precedence is the wider kind that two operands are brought to.
 */
public interface Arithmetics {
	int getPrecedence();

	boolean isFraction();

	Object add(Object obj1, Object obj2);

	Object sub(Object obj1, Object obj2);

	Object mlt(Object obj1, Object obj2);

	Object div(Object obj1, Object obj2);

	Object mod(Object obj1, Object obj2);

	Object pow(Object obj1, Object obj2);

	/**
	 * True when obj1 is strictly below obj2; together with eq it gives a full ordering, as
	 * Condition.compare uses it.
	 */
	boolean lth(Object obj1, Object obj2);

	boolean eq(Object obj1, Object obj2);
}
