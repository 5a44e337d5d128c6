/*
 * Operand contract: characters are fed one by one, then turned into an Expression.
 */
package org.brivefen.ason;

interface ExpressionValue {
	
	void nextChar(char ch, ExpressionType eType) throws InvalidJsonPathException;

	boolean isConstant();

	boolean isNumber();

	boolean isExpoNumber();
	
    Expression getExp(ExpressionType eType) throws InvalidJsonPathException;
	
}
