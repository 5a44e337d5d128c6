/*
 * Turns a tokenizer's current result into the value returned to callers: OBJ and ARR wrap
 * tokeniser.map or tokeniser.list in a dynamic proxy driven by ProxyAsonInvoker and the given
 * JsonRef, and VAL returns tokeniser.obj unchanged. When Ason.JSON_UNMOD is set, the proxy is
 * additionally wrapped read-only through Utils; the flag is read on every call.
 */
package org.brivefen.ason;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import org.brivefen.utils.Utils;

enum JsonObjectType {

	OBJ{
		public Object get(final JsonTokenizer tokeniser,final JsonRef ref) {
			if (Ason.JSON_UNMOD)
				return Utils.unmodifiableMap((Map) Proxy.newProxyInstance(AsonUtils.CLASS_LOADER, AsonUtils.INTERFACES_MAPS,
						new ProxyAsonInvoker(tokeniser.map,ref)));
			else
				return  Proxy.newProxyInstance(AsonUtils.CLASS_LOADER, AsonUtils.INTERFACES_MAPS,
						new ProxyAsonInvoker(tokeniser.map,ref));
		}

	},
	ARR {
		public Object get(final JsonTokenizer tokeniser,final JsonRef ref) {
			if (Ason.JSON_UNMOD) 
				return Utils.unmodifiableList((List) Proxy.newProxyInstance(AsonUtils.CLASS_LOADER, AsonUtils.INTERFACES_LISTS,
						new ProxyAsonInvoker(tokeniser.list,ref)));
			else 
				return Proxy.newProxyInstance(AsonUtils.CLASS_LOADER, AsonUtils.INTERFACES_LISTS,
						new ProxyAsonInvoker(tokeniser.list,ref));
		}

	},
	VAL	;
	/**
	 * Default used by VAL; OBJ and ARR override it with their proxies.
	 */
	public Object get(final JsonTokenizer tokeniser,final JsonRef ref) {
		return tokeniser.obj;
	}
}
