/*
 * Builds an Expression tree from arithmetic expression text, one character at a time. nextChar
 * tracks open quotes, parentheses and brackets and forwards each character to the current operand
 * (delegate). That operand is a VariableExpression, or a nested ExpressionParser for a
 * parenthesized group. Finished operands and operators pile onto a stack, which getExp then folds
 * by operator precedence. The instance is stateful, so parseStr resets it before and after each
 * expression, and nested group parsers receive their characters through the same nextChar.
 */
package org.brivefen.ason;

import java.lang.reflect.Proxy;
import java.util.Deque;
import java.util.Map;

import org.brivefen.utils.Utils;

@SuppressWarnings({ "deprecation" })
public final class ExpressionParser implements ExpressionValue {

	// qc counts quote characters and is odd while a quoted constant is open; mp is the highest
	// operator precedence pushed so far; cbc and bbc are the open parenthesis and bracket depths.
	private int qc = 0, mp = 0, cbc = 0, bbc = 0;
	// q is the quote that opened the current constant, so the other quote kind inside it is plain
	// text; oc is the previous character, used to spot an escaped quote.
	private char q = ' ', oc = ' ';
	// Operand being built from incoming characters; null between operands.
	private ExpressionValue delegate;

	// Operands and operators in input order; push puts the newest at the front, so removeLast
	// yields the leftmost item.
	final private Deque<Object> stack = Utils.newDeque();

	ExpressionParser() {
	}

	Expression parseStr(final CharSequence strExp) throws InvalidJsonPathException {
		return parseStr(strExp, ExpressionType.TKN);
	}

	Expression parseStr(final CharSequence strExp, ExpressionType eType) throws InvalidJsonPathException {
		reset();
		int idx = 0;
		try {
			for (; idx < strExp.length(); idx++) {
				nextChar(strExp.charAt(idx), eType);
			}
		} catch (InvalidJsonPathException e) {
			// idx is the failing character, so "a+)" reports index 2, where the unmatched ')' is
			// rejected.
			throw new InvalidJsonPathException("Invalid Expression \"" + strExp + "\" at index " + idx, e);
		}
		Expression exp = getExp(eType);
		// Clearing again leaves the instance ready for the next expression.
		reset();
		return exp;
	}

	void reset() {
		delegate = null;
		qc = 0;
		cbc = 0;
		mp = 0;
		bbc = 0;
		q = ' ';
		oc = ' ';
        stack.clear();
	}

	public void nextChar(final char nc, final ExpressionType eType) throws InvalidJsonPathException {

		// While a group is open, every character goes to scan, which forwards it to the nested
		// parser, so quotes, spaces and operators are handled there.
		boolean isOutter = cbc == 0;

		if (isOutter) {

			if (nc == AsonUtils.SINGLE_QUOTE || nc == AsonUtils.DOUBLE_QUOTE) {
				if (bbc > 0) { // inside Array
					qc++;
					delegate.nextChar(nc, eType);
				} else {
					handleConstantStart(nc, oc, eType);
				}
			} else if (nc == AsonUtils.CR_CHT || nc == AsonUtils.EOL_CHT || nc == ' ' || nc == '\t') {
				// Outside an open quote, whitespace is dropped.
				if ((qc & 1) == 1) {
					delegate.nextChar(nc, eType);
				}
			} else if (AsonUtils.ARTHMETIC_OPS.indexOf(nc) != -1) {
				// Inside brackets or an open quote operator characters are text, not arithmetic.
				if (bbc > 0 || (qc & 1) == 1) { // array or quoted constant
					delegate.nextChar(nc, eType);
				} else
					handleArthmeticOperation(nc, eType);
			} else {
				scan(nc, eType);
			}
		} else {
			scan(nc, eType);
		}
		oc = nc;

	}

	private void scan(final char nc, final ExpressionType eType) throws InvalidJsonPathException {
		if (delegate == null) {
			createValueExpression(nc, eType);
		} else if (nc == '[') {
			if ((qc & 1) == 0)
				bbc++;
			delegate.nextChar(nc, eType);
		} else if (nc == ']') {
			if ((qc & 1) == 0) {
				bbc--;
				if (bbc < 0)
					throw new InvalidJsonPathException();
			}
			delegate.nextChar(nc, eType);
		} else if (nc == '(') {

			if (bbc > 0) {
				delegate.nextChar(nc, eType);
			} else {
				// A number directly before '(' means implicit multiplication: "2(3)" becomes 2 *
				// (3), with the group parsed by a fresh nested parser; any other operand keeps the
				// '(' as its own text.
				if (delegate.isNumber()) {
					stack.push(delegate);
					stack.push(ArithmeticOperators.MLT);
					mp = Math.max(mp, ArithmeticOperators.MLT.precedence);
					delegate = new ExpressionParser();
				} else {
					delegate.nextChar(nc, eType);
				}
				cbc++;
			}
		} else if (nc == ')') {

			if (bbc > 0) {
				delegate.nextChar(nc, eType);
			} else {
				if (cbc <= 0)
					throw new InvalidJsonPathException();
				cbc--;
				handleChainClose(nc, eType);
			}
		} else {
			delegate.nextChar(nc, eType);
		}
	}

	// When the last ')' closes the outer group, a non-numeric VariableExpression keeps the ')' as
	// its own text, while a nested parser or a number is pushed as a finished operand; inner
	// closes are forwarded.
	private void handleChainClose(final char nc, final ExpressionType eType) throws InvalidJsonPathException {
		if (cbc == 0) {
			if (VariableExpression.class.isAssignableFrom(delegate.getClass()) && !delegate.isNumber())
				delegate.nextChar(nc, eType);
			else {
				pushExpVal(false, eType);
				delegate = null;
			}
		} else {
			delegate.nextChar(nc, eType);
		}
	}

	// Starts a new operand from its first character: '.' or a digit starts a numeric
	// VariableExpression that may absorb a pending minus, and '(' opens a nested group, multiplied
	// onto a preceding value.
	private void createValueExpression(final char nc, final ExpressionType eType) throws InvalidJsonPathException {
		if (nc == '.') {
			if (stack.isEmpty()) {
				delegate = new VariableExpression(true, true);
			} else {
				final Object peek = stack.peek();
				if (ArithmeticOperators.class.isAssignableFrom(peek.getClass())) {
					delegate = new VariableExpression(true, true);
					handleNumberSign(eType, peek);
				} else if (ExpressionValue.class.isAssignableFrom(peek.getClass())) {
					// A constant just before the dot is taken off the stack and its text seeds the
					// new operand, so the dot continues from it.
					if (((ExpressionValue) peek).isConstant()) {
						stack.pop();
						delegate = new VariableExpression(peek.toString());
					} else
						delegate = new VariableExpression(true, true);
				}
			}
			delegate.nextChar(nc, eType);
		} else if (AsonUtils.isNumChar(nc)) {
			delegate = new VariableExpression(true, true);
			if (!stack.isEmpty()) {
				final Object peek = stack.peek();
				if (ArithmeticOperators.class.isAssignableFrom(peek.getClass())) {
					handleNumberSign(eType, peek);
				}
			}
			delegate.nextChar(nc, eType);
		} else if (nc == '(') {
			if (!stack.isEmpty() && !ArithmeticOperators.class.isAssignableFrom(stack.peek().getClass())) {
				stack.push(ArithmeticOperators.MLT);
				mp = Math.max(mp, ArithmeticOperators.MLT.precedence);
			}
			delegate = new ExpressionParser();
			cbc++;
		} else if (nc == ')') {
			throw new InvalidJsonPathException(")");
		} else {
			delegate = new VariableExpression();
			delegate.nextChar(nc, eType);
		}
	}

	// Folds a pending '-' into the number being started: with stack [x, SUB] and digit 3, SUB
	// becomes ADD and the operand reads -3, giving x + -3; [SUB] alone empties the stack; after
	// [x, MLT, SUB] no ADD is added, giving x * -3.
	void handleNumberSign(final ExpressionType eType, final Object peek) throws InvalidJsonPathException {
		final ArithmeticOperators aop = (ArithmeticOperators) peek;
		if (aop == ArithmeticOperators.SUB) {
			stack.pop();
			if (!stack.isEmpty() && !ArithmeticOperators.class.isAssignableFrom(stack.peek().getClass())) {
				stack.push(ArithmeticOperators.ADD);
				mp = Math.max(mp, ArithmeticOperators.ADD.precedence);
			}
			delegate.nextChar(ArithmeticOperators.SUB.opr, eType);
		}
	}

	// Handles a quote outside brackets and groups: the first quote opens a constant, the same
	// quote unescaped closes it, and a different quote is literal text.
	private void handleConstantStart(final char nc, final char oc, final ExpressionType eType)
			throws InvalidJsonPathException {
		if ((qc & 1) == 0) {
			q = nc;
			delegate = new VariableExpression(true);
			delegate.nextChar(nc, eType);
			// Quotes counted inside earlier brackets are done with, so the count starts over.
			qc = 1;
		} else if (q == nc) {
			if (AsonUtils.ESC_CHT == oc) {
				delegate.nextChar(nc, eType);
			} else {
				qc++;
				delegate.nextChar(nc, eType);
				if (qc == 2) {
					// A closed constant may only start the stack or follow an operator; two
					// adjacent values are rejected.
					if (!stack.isEmpty()) {
						if (stack.isEmpty() || !ArithmeticOperators.class.isAssignableFrom(stack.peek().getClass()))
							throw new InvalidJsonPathException(delegate.toString());
					}
					stack.push(delegate);
					qc = 0;
					delegate = null;
				} else
					throw new InvalidJsonPathException(delegate.toString());
			}
		} else {
			delegate.nextChar(nc, eType);
		}
	}

	// With no pending operand, the operator is pushed directly, but two signs in a row such as
	// "+-" are rejected; a sign after an exponent marker stays in the number, as in 1e-5;
	// otherwise the pending operand is finished first.
	private void handleArthmeticOperation(final char nc, final ExpressionType eType) throws InvalidJsonPathException {
		if (delegate == null) {
			final ArithmeticOperators aop = ArithmeticOperators.getBy(nc);
			if (!stack.isEmpty() && ArithmeticOperators.class.isAssignableFrom(stack.peek().getClass())) {
				final char opr = ((ArithmeticOperators) stack.peek()).opr;
				if ("+-".indexOf(nc) != -1 && "+-".indexOf(opr) != -1)
					throw new InvalidJsonPathException("" + nc + opr);
			}
			stack.push(aop);
			mp = Math.max(mp, aop.precedence);
		} else if (delegate.isNumber() && delegate.isExpoNumber() && (nc == '+' || nc == '-')) {
			delegate.nextChar(nc, eType);
		} else {
			pushExpVal(false, eType);
			delegate = null;

			final ArithmeticOperators aop = ArithmeticOperators.getBy(nc);
			stack.push(aop);
			mp = Math.max(mp, aop.precedence);
		}
	}

	// Moves the finished delegate onto the stack and rewrites signs; close is true only from
	// getExp, where an unclosed parenthesis or bracket is an error.
	private void pushExpVal(final boolean close, final ExpressionType eType) throws InvalidJsonPathException {
		if (close && (cbc > 0 || bbc > 0)) {
			if (cbc > 0)
				throw new InvalidJsonPathException("(" + delegate.toString());
			else if (bbc > 0)
				throw new InvalidJsonPathException(delegate.toString());
		}

		if (stack.isEmpty()) {
			stack.push(delegate);
		} else if (!stack.isEmpty() && ArithmeticOperators.class.isAssignableFrom(stack.peek().getClass())) {
			// A lone leading '-' becomes -1 * operand, and a lone leading '+' is dropped.
			if (stack.size() == 1 && stack.peek() == ArithmeticOperators.SUB) {
				stack.pop();
				stack.push(new Expression(new Expression(Integer.valueOf(-1), ExpressionType.VAL),
						delegate.getExp(eType), ArithmeticOperators.MLT));
			} else if (stack.size() == 1 && stack.peek() == ArithmeticOperators.ADD) {
				stack.pop();
				stack.push(delegate);
			} else {
				// A sign after *, / or % applies to the operand, so a * -b is stored as a * (-1 *
				// b); elsewhere the sign stays a binary operator.
				if (stack.peek() == ArithmeticOperators.SUB || stack.peek() == ArithmeticOperators.ADD) {
					final Object obj = stack.pop();
					if (stack.peek() == ArithmeticOperators.MLT || stack.peek() == ArithmeticOperators.DIV
							|| stack.peek() == ArithmeticOperators.MOD) {
						if (obj == ArithmeticOperators.ADD)
							stack.push(delegate);
						else
							stack.push(new Expression(new Expression(Integer.valueOf(-1), ExpressionType.VAL),
									delegate.getExp(eType), ArithmeticOperators.MLT));
					} else {
						stack.push(obj);
						stack.push(delegate);
					}
				} else
					stack.push(delegate);
			}
		} else if (stack.isEmpty() || ArithmeticOperators.class.isAssignableFrom(stack.peek().getClass())) {
			throw new InvalidJsonPathException(delegate.toString());
		} else if (delegate.isNumber()
				|| (VariableExpression.class.isAssignableFrom(delegate.getClass())
				&& ExpressionParser.class.isAssignableFrom(stack.peek().getClass()))) {
			final ArithmeticOperators aop = ArithmeticOperators.MLT;
			stack.push(aop);
			mp = Math.max(mp, aop.precedence);
			stack.push(delegate);
		} else if (delegate.isConstant()) {
			stack.push(delegate);
			qc = 0;
		} else {
			throw new InvalidJsonPathException(delegate.toString());
		}
	}

	// Reduces the stack one precedence level per pass, from highest to 1. Each pass moves items to
	// bstack from the left, so operators of one level apply left to right. An operator at the
	// current level combines the item last moved (left) with the next item (right). The result
	// goes back in its place.
	public Expression getExp(final ExpressionType eType) throws InvalidJsonPathException {
		if (delegate != null) {
			if ((qc & 1) == 1) {
				throw new InvalidJsonPathException(delegate.toString());
			} else {
				pushExpVal(true, eType);
				delegate = null;
			}
		}
		if (stack.size() == 0) {
			throw new InvalidJsonPathException("empty expression");
		} else if (stack.size() == 1) {
			return toExp(stack.pop(), eType);
		} else {
			final Deque<Object> bstack = Utils.newDeque();
			// With no recorded precedence, every level is tried.
			if(mp == 0)
				mp = ArithmeticOperators.maxPrecendence();
			// For a op1 b op2 c where op2 has the higher level, op2's pass builds b op2 c, then
			// op1's pass builds a op1 (b op2 c) and returns it once both stacks are empty; passes
			// at levels with no operator only move items across and back.
			for (int pl = mp; pl > 0; pl--) {
				while (!stack.isEmpty()) {
					final Object pop = stack.removeLast();
					if (ArithmeticOperators.class.isAssignableFrom(pop.getClass())) {
						final ArithmeticOperators aop = (ArithmeticOperators) pop;
						if (aop.precedence == pl) {
							if (bstack.isEmpty() || stack.isEmpty()) {
								throw new InvalidJsonPathException("" + aop.opr);
							}
							final Expression exp = new Expression(toExp(bstack.pop(), eType), toExp(stack.removeLast(), eType),
									aop);
							if (stack.isEmpty() && bstack.isEmpty()) {
								return exp;
							} else
								bstack.push(exp);
						} else {
							bstack.push(pop);
						}
					} else {
						bstack.push(pop);
					}
				}
				while (!bstack.isEmpty()) {
					stack.addLast(bstack.pop());
				}
			}
		}
		// Reached only if no pass leaves a single combined expression.
		return null;
	}
	
	// Expressions pass through, operands build their own tree, primitives, numbers and dates
	// become VAL leaves, and anything else is parsed from its text.
	private Expression toExp(final Object toExp, final ExpressionType eType) throws InvalidJsonPathException {
		if(toExp == null) return null;
		
		final Class<? extends Object> class1 = toExp.getClass();
		if (Expression.class.isAssignableFrom(class1))
			return (Expression) toExp;
		else if (ExpressionValue.class.isAssignableFrom(toExp.getClass())) {
			return ((ExpressionValue) toExp).getExp(eType);
		} else if (Utils.isPrimitiveOrNumberOrDate(toExp.getClass())) {
			return new Expression(toExp, ExpressionType.VAL);
		} else 
			return Expression.parse(toExp.toString(), eType, false);
	}

	// Returns a read-only map whose calls go through a dynamic proxy to ProxyExpAsonInvoker, built
	// over the map and a JsonRef of it.
	public static <K, V> Map<K, V> eval(Map<K, V> json) {
		return Utils.unmodifiableMap((Map<K, V>) Proxy.newProxyInstance(AsonUtils.CLASS_LOADER, AsonUtils.INTERFACES_MAPS,
				new ProxyExpAsonInvoker(json, new JsonRef(json))));
	}

	public String toString() {
		if (delegate == null)
			return "";
		else
			return "" + delegate.toString();
	}

	// As an operand, a nested group never counts as a number, exponent number or constant, which
	// steers the implicit-multiplication and sign rules above.
	public boolean isNumber() {
		return false;
	}

	public boolean isExpoNumber() {
		return false;
	}

	public boolean isConstant() {
		return false;
	}

	// Uses a fresh parser with TKN operands.
	public static Expression parse(final CharSequence str) throws InvalidJsonPathException {
		return new ExpressionParser().parseStr(str);
	}

}
