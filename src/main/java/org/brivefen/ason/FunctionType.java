/*
 * Validates a function's argument strings v and stores the converted result of caller.func in
 * path.ref. The field argument has every "@." removed before the call. The default, used by BOTH,
 * needs a non-empty field and takes the count from v[1], or 1 when absent. A missing, empty or
 * surplus argument throws JsonParseException.
 */
package org.brivefen.ason;

import org.brivefen.utils.NullCheck;
import org.brivefen.utils.Utils;

enum FunctionType {
	/**
	 * The field is required, and an optional second argument is passed as the last func argument
	 * with count 0.
	 */
	BOTH, DELIMIT {
		@Override
		void setRef(final Object[] arr, final JsonPath path, final String[] v, final JsonArrayFunctions caller) {
			if (v == null)
				throw new JsonParseException("Wrong function defined! " + caller.functionName);
			else if (v.length == 1) {
				if (NullCheck.isNullOrEmpty(v[0]))
					throw new JsonParseException("Wrong function defined! " + caller.functionName);
				else
					path.ref = AsonUtils.convert(caller.func(arr, Utils.replaceAll(v[0],"@.",""), 0, null));
			} else if (v.length == 2) {
				path.ref = AsonUtils.convert(caller.func(arr, Utils.replaceAll(v[0],"@.",""), 0, v[1]));
			} else
				throw new JsonParseException("Wrong function defined! " + caller.functionName);
		}
	},
	/**
	 * No field is passed; the count is v[0], or 1 when missing or empty, and a non-numeric count
	 * fails in Integer.parseInt.
	 */
	LIMIT {
		@Override
		void setRef(final Object[] arr, final JsonPath path, final String[] v, final JsonArrayFunctions caller) {
			if (v == null) {
				path.ref = AsonUtils.convert(caller.func(arr, null, 1, null));
			} else if (v.length == 1) {
				if (NullCheck.isNullOrEmpty(v[0]))
					path.ref = AsonUtils.convert(caller.func(arr, null, 1, null));
				else
					path.ref = AsonUtils.convert(caller.func(arr, null, Integer.parseInt(v[0]), null));
			} else
				throw new JsonParseException("Wrong function defined! " + caller.functionName);
		}
	},
	/**
	 * Exactly one non-empty field, passed with count -1.
	 */
	TOKEN {
		@Override
		void setRef(final Object[] arr, final JsonPath path, final String[] v, final JsonArrayFunctions caller) {
			if (v == null)
				throw new JsonParseException("Wrong function defined! " + caller.functionName);
			else if (v.length == 1) {
				if (NullCheck.isNullOrEmpty(v[0]))
					throw new JsonParseException("Wrong function defined! " + caller.functionName);
				else
					path.ref = AsonUtils.convert(caller.func(arr, Utils.replaceAll(v[0],"@.",""), -1, null));
			} else
				throw new JsonParseException("Wrong function defined! " + caller.functionName);
		}
	};

	void setRef(final Object[] arr, final JsonPath path, final String[] v, final JsonArrayFunctions caller) {
		if (v == null)
			throw new JsonParseException("Wrong function defined! " + caller.functionName);
		else if (v.length == 1) {
			if (NullCheck.isNullOrEmpty(v[0]))
				throw new JsonParseException("Wrong function defined! " + caller.functionName);
			else
				path.ref = AsonUtils.convert(caller.func(arr, Utils.replaceAll(v[0],"@.",""), 1, null));
		} else if (v.length == 2) {
			path.ref = AsonUtils.convert(caller.func(arr, Utils.replaceAll(v[0],"@.",""), Integer.parseInt(v[1]), null));
		} else
			throw new JsonParseException("Wrong function defined! " + caller.functionName);
	}
}
