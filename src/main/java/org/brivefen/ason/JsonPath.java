/*
 * Represents a parsed path as a doubly linked chain of segment nodes, each holding its token, the
 * parser's metadata text, optional conditions or functions, and the interpreter that evaluates it.
 * get walks from this node to the tail, letting each interpreter store its result in ref, so a
 * node can read the previous result through getPrevArr; the tail's ref is the answer. parse builds
 * the chain with JsonPathParser and caches its head per thread by path string, so repeated lookups
 * reuse the same nodes, whose ref values persist until reset.
 */
package org.brivefen.ason;

import java.util.Collection;
import java.util.Map;

import org.brivefen.utils.Utils;

final class JsonPath {
	JsonPath next;
	JsonPath prev;
	String token;
	String metadata;
	boolean isListOpr = false;
	boolean isPureToken = false;
	/**
	 * Result of evaluating this node in the latest get; cleared by reset.
	 */
	Object ref = null;
	AsonCustomFunction acf = null;
	ConditionChain cc = null;
	JsonArrayFunctions fc = null;
	JPathInterpreter intr = JPathInterpreter.TOKEN;

	JsonPath(String token, String metadata) {
		this.metadata = metadata;
		boolean startsWith = token.startsWith("['");
		boolean endsWith = token.endsWith("']");
		// Bracket-quoted names lose their wrapper, e.g. "['first name']" becomes "first name";
		// both ends must match or the token is kept as given.
		if (startsWith && endsWith)
			this.token = token.substring(2, token.length() - 2);
		else
			this.token = token;
	}

	JsonPath(String token,String metadata, JsonPath prev) {
		this(token,metadata);
		this.prev = prev;
	}
	
	JsonPath addNext(String ntoken,String nmetadata) {
		next = new JsonPath(ntoken,nmetadata, this);
		return next;
	}

	boolean isPureToken() {
		return isPureToken;
	}

	boolean isHead() {
		return prev == null;
	}

	boolean isTail() {
		return next == null;
	}

	JsonPath getHead() {
		JsonPath c = this;
		while (!c.isHead()) {
			c = c.prev;
		}
		return c;
	}

	JsonPath getTail() {
		JsonPath c = this;
		while (!c.isTail()) {
			c = c.next;
		}
		return c;
	}

	Object get(final Object root,final boolean reset) throws InvalidJsonPathException {
		JsonPath c = this;
		JsonPath c1 = c;
		do {
			// The order matters: each set can read prev.ref already filled by the node before it.
			c.set(root);
			c1 = c;
			c = c.next;

		} while (c != null);
		final Object o = c1.ref;
		// Because parse hands out cached nodes, passing reset=false leaves results in the chain
		// for the next use on this thread.
		if (reset) reset();
		return o;
	}

	void reset() {
		JsonPath c = this;
		do {
			c.ref = null;
			c = c.next;
		} while (c != null);
	}
	
	Object[] getPrevArr() {
		if (prev == null)
			return null;
		else {
			if (prev.ref == null)
				return null;
			else {
				// Collections become an array through toArray, arrays are returned as they are,
				// and any other or missing previous result gives null.
				if (Collection.class.isAssignableFrom(prev.ref.getClass()))
					return ((Collection)prev.ref).toArray();
				else {
					if (prev.ref.getClass().isArray())
						return (Object[])prev.ref;
					else
						return null;
				}
			}
		}
	}

	void set(final Object root) throws InvalidJsonPathException {
		intr.set(root,this);
	}

	/**
	 * Per-thread map, so parsed chains and their mutable ref fields are not shared between
	 * threads.
	 */
	static final ThreadLocal<Map<String,JsonPath>> cache = Utils.newThreadLocal();  

	static JsonPath parse(final String path) throws  InvalidJsonPathException {
		Map<String,JsonPath> m = cache.get();
		if (m == null) {
			m = Utils.newMap();
			cache.set(m);
		}
		JsonPath jp = m.get(path);
		if (jp != null) return jp;
		
		final char[] chars = path.toCharArray();
		JsonPathParser p = new JsonPathParser();
		// Each character is fed with its neighbours, spaces padding both ends; a ".." pair is sent
		// in one call and the second dot skipped with i++. For "a..b" the calls are (' ','a','.'),
		// ('a','.','.') and ('.','b',' ').
		for (int i = 0; i < chars.length; i++) {
			if (i == 0){
				if (chars.length == 1)
					p.next(' ', chars[i], ' ');
				else if (chars[i] == '.' && chars[i + 1] == '.') {
					p.next(' ', chars[i], chars[i + 1]);
					i++;
				} else
					p.next(' ', chars[i], chars[i + 1]);
			} else if (i == chars.length - 1)
				p.next(chars[i - 1], chars[i], ' ');
			else {
				if (chars[i] == '.' && chars[i + 1] == '.') {
					p.next(chars[i - 1], chars[i],chars[i+1]);
					i++;
				} else {
					p.next(chars[i - 1],chars[i],chars[i+1]);
				}
			}
		}
		// Flushes the final segment; an empty path never sets head, so null is returned.
		p.close();
		m.put(path, p.head);
		return p.head;
	}
}
