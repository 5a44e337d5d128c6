/*
 * Decides how an Expression yields a value against JSON: VAL returns the stored value, TKN
 * resolves the expression text as a path, FNC returns the JSON only when it is a map containing
 * the value, and PASS returns the JSON unchanged.
 */
package org.brivefen.ason;

import java.util.Map;

enum ExpressionType {

	VAL, TKN {

		@Override
		Object eval(final Expression expression, final Object json) throws InvalidJsonPathException {
			return AsonUtils.getJsonInternal(json, expression.exp.toString(), null, true);
		}
		
	}, FNC {

		@Override
		Object eval(final Expression expression, final Object json) {
			if (json == null || !Map.class.isAssignableFrom(json.getClass())) {
				return null;
			}
			final boolean containsValue = ((Map) json).containsValue(expression.exp);
			if (containsValue) {
				return json;
			}
			return null;
		}
		
	}, PASS {

		@Override
		Object eval(final Expression expression, final Object json) {
			return json;
		}
		
	};

	/**
	 * VAL's behaviour: the json argument is ignored.
	 */
	Object eval(final Expression expression, final Object json) throws InvalidJsonPathException {
		return expression.exp;
	}
}
