/*
 * Represents a parsed filter expression as a tree and evaluates it against a JSON value. parse
 * builds the tree through AsonUtils.parseExp and can keep it in a shared cache keyed by type and
 * text.
 */
package org.brivefen.ason;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A node of a parsed expression. A leaf holds the value exp, read as its ExpressionType says; an
 * inner node joins the values of left and right with opr.
 */
final class Expression {
	/**
	 * Parsed trees never change, so a text parsed with cache set is parsed once.
	 */
	private static final Map<String, Expression> CACHE = new ConcurrentHashMap<>();

	final Object exp;
	final ExpressionType type;
	final Expression left, right;
	final ArithmeticOperators opr;

	/**
	 * A leaf keeps opr null, which eval uses to tell leaves from inner nodes.
	 */
	Expression(final Object exp, final ExpressionType type) {
		this.exp = exp;
		this.type = type;
		this.left = null;
		this.right = null;
		this.opr = null;
	}

	Expression(final Expression left, final Expression right, final ArithmeticOperators opr) {
		this.exp = null;
		this.type = null;
		this.left = left;
		this.right = right;
		this.opr = opr;
	}

	/**
	 * The value of this expression over json: a path leaf is looked up in json.
	 */
	Object eval(final Object json) throws InvalidJsonPathException {
		if (opr == null)
			return type.eval(this, json);
		// The operator returns an Expression whose exp holds the computed value.
		return opr.eval(left, right, json).exp;
	}

	static Expression parse(final CharSequence text, final ExpressionType type, final boolean cache)
			throws InvalidJsonPathException {
		if (!cache)
			return AsonUtils.parseExp(text.toString(), type);
		// The key holds the type as well as the text, so the same text parsed as two types makes
		// two entries.
		final String key = type + ":" + text;
		Expression e = CACHE.get(key);
		if (e == null) {
			// A text that fails to parse throws before put, so a failure is never cached.
			e = AsonUtils.parseExp(text.toString(), type);
			CACHE.put(key, e);
		}
		return e;
	}
}
