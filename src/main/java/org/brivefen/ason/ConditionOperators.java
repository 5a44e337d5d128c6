/*
 * Joins a condition's result with the result of the chain before it; ConditionChain passes the
 * earlier result as before.
 */
package org.brivefen.ason;

/**
 * How a filter condition joins the conditions written before it.
 */
enum ConditionOperators {
	AND {
		@Override
		boolean apply(final boolean before, final boolean cond) {
			return before && cond;
		}
	},
	OR {
		@Override
		boolean apply(final boolean before, final boolean cond) {
			return before || cond;
		}
	};

	abstract boolean apply(boolean before, boolean cond);
}
