/*
 * Evaluates the comparison operators of a path filter over two operands that are already
 * evaluated. Each constant carries its symbol c, whether it is used inside an expression (inExp,
 * false only for MATCHMAP), and its own apply. LT, GT, LTE and GTE return false when either side
 * is null, EQ treats two nulls as equal, and ordering is left to compare.
 */
package org.brivefen.ason;

import java.util.Map;

import org.brivefen.utils.Utils;

/**
 * The comparisons of a path filter, each with its symbol c. parseCondition takes the first one,
 * in this order, whose symbol occurs in the text, so a symbol that contains another comes first.
 * Numbers compare by value whatever their boxed type, anything else as text.
 */
enum Condition {
	NE("!=") {
		@Override
		boolean apply(final Object l, final Object r) {
			// NE is the exact negation of EQ, so null != 5 is true and null != null is false.
			return !EQ.apply(l, r);
		}
	},
	LTE("<=") {
		@Override
		boolean apply(final Object l, final Object r) {
			return comparable(l, r) && compare(l, r) <= 0;
		}
	},
	GTE(">=") {
		@Override
		boolean apply(final Object l, final Object r) {
			return comparable(l, r) && compare(l, r) >= 0;
		}
	},
	EQ("==") {
		@Override
		boolean apply(final Object l, final Object r) {
			// Null is handled before compare, which would fail on a null: two nulls are equal, and
			// one null is unequal to anything.
			if (l == null || r == null)
				return l == r;
			return compare(l, r) == 0;
		}
	},
	LT("<") {
		@Override
		boolean apply(final Object l, final Object r) {
			return comparable(l, r) && compare(l, r) < 0;
		}
	},
	GT(">") {
		@Override
		boolean apply(final Object l, final Object r) {
			return comparable(l, r) && compare(l, r) > 0;
		}
	},
	/**
	 * Not null: the left value is there. Leading the text ("!@.a") it turns into EQ with null.
	 */
	NNULL("!") {
		@Override
		boolean apply(final Object l, final Object r) {
			return l != null;
		}
	},
	ASSIGN_EQ("=") {
		@Override
		boolean apply(final Object l, final Object r) {
			return EQ.apply(l, r);
		}
	},
	/**
	 * The element (right) is a map that holds every entry of the map on the left.
	 */
	MATCHMAP("{}", false) {
		@Override
		@SuppressWarnings("unchecked")
		boolean apply(final Object l, final Object r) {
			// An element that is not a map gives false. l is cast without a check, so the left
			// side must be a map.
			return r instanceof Map && AsonUtils.match((Map<String, Object>) l, (Map<String, Object>) r);
		}
	};

	final String c;
	final boolean inExp;

	Condition(final String c) {
		this(c, true);
	}

	Condition(final String c, final boolean inExp) {
		this.c = c;
		this.inExp = inExp;
	}

	abstract boolean apply(Object l, Object r);

	/**
	 * A missing side is neither below nor above the other.
	 */
	static boolean comparable(final Object l, final Object r) {
		return l != null && r != null;
	}

	/**
	 * Below, equal to or above zero.
	 */
	static int compare(final Object l, final Object r) {
		if (l instanceof Number && r instanceof Number) {
			// The pair goes through the Arithmetics that Utils.getPrecision picks for it, so
			// Integer 2 and Double 2.0 compare as equal.
			if (Utils.getPrecision(l, r).eq(l, r))
				return 0;
			return Utils.getPrecision(l, r).lth(l, r) ? -1 : 1;
		}
		// Otherwise both sides compare as strings: "10" is below "9", and so is the number 10
		// against the text "9". signum keeps the result to -1, 0 or 1.
		return Integer.signum(l.toString().compareTo(r.toString()));
	}
}
