/*
 * Maps operator characters to binary operations over evaluated expressions, with precedence 1 for
 * + and -, 2 for *, / and %, and 3 for ^. eval evaluates both operands against the same object and
 * wraps the combined result as a VAL expression. join settles null and non-numeric cases itself
 * and hands numeric pairs to the constant's joinNumbers, which uses the precision Utils picks from
 * both operands.
 */
package org.brivefen.ason;

import org.brivefen.utils.Utils;

/**
 * Arithmetic operators keyed by their symbol. Every constant except ADD overrides joinNumbers, and
 * ADD uses the default addition below. Operators of one precedence apply left to right.
 */
enum ArithmeticOperators {
	ADD('+', 1),
	SUB('-', 1) {
		@Override
		Object joinNumbers(final Object eval1, final Object eval2) {
			return Utils.getPrecision(eval1, eval2).sub(eval1, eval2);
		}
	},
	MLT('*', 2) {
		@Override
		Object joinNumbers(final Object eval1, final Object eval2) {
			return Utils.getPrecision(eval1, eval2).mlt(eval1, eval2);
		}
	},
	DIV('/', 2) {
		@Override
		Object joinNumbers(final Object eval1, final Object eval2) {
			return Utils.getPrecision(eval1, eval2).div(eval1, eval2);
		}
	},
	MOD('%', 2) {
		@Override
		Object joinNumbers(final Object eval1, final Object eval2) {
			return Utils.getPrecision(eval1, eval2).mod(eval1, eval2);
		}
	},
	POW('^', 3) {
		@Override
		Object joinNumbers(final Object eval1, final Object eval2) {
			return Utils.getPrecision(eval1, eval2).pow(eval1, eval2);
		}
	};
	final char   opr;
	final int    precedence;

	private ArithmeticOperators(char opr, int precedence) {
		this.opr = opr;
		this.precedence = precedence;
	}

	Expression eval(final Expression e1, final Expression e2, final Object obj) throws InvalidJsonPathException {
		return new Expression(join(e1.eval(obj), e2.eval(obj)), ExpressionType.VAL);
	}

	/**
	 * A null operand yields the other operand unchanged, so "null - 5" gives 5, not -5.
	 */
	Object join(final Object eval1, final Object eval2) {
		if (eval1 == null && eval2 == null)
			return null;
		if (eval1 == null && eval2 != null)
			return eval2;
		else if (eval1 != null && eval2 == null)
			return eval1;
		else {
			// One numeric operand is enough for the numeric path, so 2 + "3" reaches joinNumbers;
			// two non-numbers are concatenated under every operator, so "a" * "b" gives "ab".
			if (Number.class.isAssignableFrom(eval1.getClass()) || Number.class.isAssignableFrom(eval2.getClass())) {
				return joinNumbers(eval1, eval2);
			}
			return eval1.toString() + eval2.toString();
		}
	}

	Object joinNumbers(final Object eval1, final Object eval2) {
		return Utils.getPrecision(eval1, eval2).add(eval1, eval2);
	}

	static ArithmeticOperators getBy(final char c) {
		for (ArithmeticOperators o : values()) {
			if (o.opr == c)
				return o;
		}
		// An unknown character silently becomes ADD instead of failing.
		return ADD;
	}

	static String supportedOps() {
		StringBuilder b = new StringBuilder();
		for (ArithmeticOperators o : values())
			b.append(o.opr);
		return b.toString();
	}

	/**
	 * With the constants above this returns 3, the precedence of POW.
	 */
	static int maxPrecendence() {
		int p = 0;
		for (ArithmeticOperators o : values())
			p = Math.max(p, o.precedence);
		return p;
	}
}
