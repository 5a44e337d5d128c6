/*
 * Holds one comparison of a filter and evaluates both sides against the same element before
 * applying the condition.
 */
package org.brivefen.ason;

/**
 * One filter comparison: the Condition applied to its two expressions evaluated on the element.
 */
final class ConditionExpression {
	final Expression left, right;
	final Condition condition;

	ConditionExpression(final Expression left, final Condition condition, final Expression right) {
		this.left = left;
		this.condition = condition;
		this.right = right;
	}

	boolean apply(final Object element) throws InvalidJsonPathException {
		// Both sides are evaluated even when the condition, as NNULL does, reads only the left.
		return condition.apply(left.eval(element), right.eval(element));
	}
}
