/*
 * Links filter conditions into a chain that apply evaluates recursively: this node's condition,
 * then the rest of the chain, joined with this node's operator.
 */
package org.brivefen.ason;

/**
 * The conditions of one filter, last written first, each with the operator written before it, so
 * "a && b || c" is the chain c(OR) -> b(AND) -> a(AND) and reads (a && b) || c.
 */
final class ConditionChain {
	final ConditionExpression ce;
	final ConditionOperators opr;
	ConditionChain next;

	ConditionChain(final ConditionExpression ce, final ConditionOperators opr) {
		this.ce = ce;
		this.opr = opr;
	}

	boolean apply(final Object element) throws InvalidJsonPathException {
		final boolean cond = ce.apply(element);
		// Every node is evaluated, with no short-circuit. For "a && b || c" with a false and c
		// true: a gives false, b(AND) gives false && b, and c(OR) gives false || true = true.
		return next == null ? cond : opr.apply(next.apply(element), cond);
	}
}
