/*
 * Static helpers shared by the JSON reader, the path evaluator and the writer. Reading goes
 * through tokenize, which feeds each character to a JsonWalker and returns either the walker's
 * root or its tokenizer; internalJsonNative then takes the built object, may cache it, and records
 * it in a JsonRef. Path work (splitStr, split, getDeep, parseCondition, overwrite) finds or
 * creates values inside nested maps and lists, while convert and the convertTo family reshape
 * results into requested Java types. Writing goes through toJsonInternal, where toJson pushes
 * deferred JsonConverterRunner tasks onto a deque that is drained last-in first-out, so nesting
 * depth does not grow the call stack. Per-thread stacks hold the current "this" and root objects
 * for path expressions, and the callers here that push onto them pop again in a finally block.
 */
package org.brivefen.ason;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Queue;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.TimeUnit;

import org.brivefen.utils.ALock;
import org.brivefen.utils.AsonConstant;
import org.brivefen.utils.Env;
import org.brivefen.utils.Fraction;
import org.brivefen.utils.NullCheck;
import org.brivefen.utils.Numeric;
import org.brivefen.utils.Threadlocal;
import org.brivefen.utils.Utils;

/**
 * All members are static; the only per-thread state is kept in THIS_STACK, ROOT_STACK and
 * TOJSONFLAG, so concurrent threads do not see each other's context.
 */
final class AsonUtils {

	/**
	 * Text written for a null value; getObjValue and parseCharSeq match it ignoring case when
	 * reading back.
	 */
	static final String NULL_CONSTANT_VALUE = "null"; // $NON-NLS-$

	// @formatter:off
	static final ClassLoader CLASS_LOADER = Ason.class.getClassLoader();

	/**
	 * One-element interface arrays kept as shared constants; arrays are mutable in Java, so
	 * callers must not change their contents.
	 */
	static final Class<?>[] INTERFACES_MAPS        = new Class<?>[] {Map.class};
	static final Class<?>[] INTERFACES_LISTS       = new Class<?>[] {List.class};
	static final Class<?>[] INTERFACES_SETS        = new Class<?>[] {Set.class};
	static final Class<?>[] INTERFACES_DQUEUE      = new Class<?>[] {Deque.class};
	static final Class<?>[] INTERFACES_QUEUE       = new Class<?>[] {Queue.class};
	static final Class<?>[] INTERFACES_NSETS       = new Class<?>[] {NavigableSet.class};
	static final Class<?>[] INTERFACES_SSETS       = new Class<?>[] {SortedSet.class};        
	static final Class<?>[] INTERFACES_COLLS       = new Class<?>[] {Collection.class};
	static final Class<?>[] INTERFACES_MAP_ENTRIES = new Class<?>[] {Map.Entry.class};
	static final Class<?>[] INTERFACES_ITERATORS   = new Class<?>[] {Iterator.class};	

	/**
	 * Structural characters taken from one-character strings; getQuote picks between the two quote
	 * kinds and the writer runners emit the brackets, comma and colon.
	 */
	static final char   DOUBLE_QUOTE     = "\"".charAt(0); //$NON-NLS-$
	static final char   SINGLE_QUOTE     = "'".charAt(0);  //$NON-NLS-$
	static final char   CMA_CHT          = ",".charAt(0);  //$NON-NLS-$
	static final char   SEP_CHT          = ":".charAt(0);  //$NON-NLS-$
	static final char   STAR_CHT         = "*".charAt(0);  //$NON-NLS-$
	static final char   FRWD_CHT		  = "/".charAt(0);  //$NON-NLS-$
	static final char   ESC_CHT          = "\\".charAt(0); //$NON-NLS-$
	static final char   EOL_CHT          = "\n".charAt(0);	//$NON-NLS-$
	static final char   CR_CHT           = "\r".charAt(0); //$NON-NLS-$
	static final char   CLOSE_CHAIN_BRKT = "}".charAt(0);  //$NON-NLS-$
	static final char   OPEN_CHAIN_BRKT  = "{".charAt(0);  //$NON-NLS-$
	static final char   CLOSE_BLOCK_BRKT = "]".charAt(0);  //$NON-NLS-$
	static final char   OPEN_BLOCK_BRKT  = "[".charAt(0);  //$NON-NLS-$

	/**
	 * Indentation unit read from the environment setting, a tab by default; getPadding appends one
	 * copy per nesting level.
	 */
	private static final String PADDING = Env.getEnv("brivefen.json.padding", "\t"); //$NON-NLS-$
	
	/**
	 * Array functions recognised in paths, filled once in the static block and exposed only as an
	 * unmodifiable collection.
	 */
	static final Collection<JsonArrayFunctions> FUNCTION_LIST;

	static {
		// Order matters: getFunction returns the first entry whose contains(path) is true, so an
		// earlier entry wins when several would match.
		Collection<JsonArrayFunctions> list = Utils.newArrList();
		list.add(new JsonArrayFunctions("rsrt", FunctionType.TOKEN));
		list.add(new JsonArrayFunctions("sort", FunctionType.TOKEN));
		list.add(new JsonArrayFunctions("mean", FunctionType.TOKEN));
		list.add(new JsonArrayFunctions("avg",  FunctionType.TOKEN));
		list.add(new JsonArrayFunctions("sum",  FunctionType.DELIMIT));
		list.add(new JsonArrayFunctions("first", FunctionType.LIMIT));
		list.add(new JsonArrayFunctions("last", FunctionType.LIMIT));
		list.add(new JsonArrayFunctions("top"));
		list.add(new JsonArrayFunctions("highest"));
		list.add(new JsonArrayFunctions("max"));
		list.add(new JsonArrayFunctions("bottom"));
		list.add(new JsonArrayFunctions("lowest"));
		list.add(new JsonArrayFunctions("min"));
		FUNCTION_LIST = Utils.unmodifiableCollection(list);
	}
	// @formatter:on

	static final String CLOSE_CURVE = ")"; //$NON-NLS-$
	/**
	 * Prefix that marks an expression relative to the current element.
	 */
	static final String START_WITH_AT = "@."; //$NON-NLS-$

	/**
	 * parseExp replaces this call with the index of the last array element, that is length minus
	 * one.
	 */
	private static final String LAST_JSON_FN = "last()"; //$NON-NLS-$

	/**
	 * parseExp replaces this text with the array length before summing the terms.
	 */
	private static final String JSON_LENGTH = "@.length"; //$NON-NLS-$

	static final char DOT_CHAR   = '.';    //$NON-NLS-$
	static final char SPACE_CHAR = ' ';    //$NON-NLS-$
	static final char TAB_CHAR = '\t';     //$NON-NLS-$
	static final String VOID_STR = ""; //$NON-NLS-$

	/**
	 * Closing and opening markers of a quoted name in bracket notation.
	 */
	static final String SUFFIX_LIST_JSON = "']"; //$NON-NLS-$
	
	static final String PREFIX_LIST_JSON = "['"; //$NON-NLS-$
	static final String COMMA = ","; //$NON-NLS-$
	static final String SEMI_COLON = ":"; //$NON-NLS-$
	/**
	 * Path tokens for the root, the type, size, string and number functions, wildcards and the
	 * current element.
	 */
	static final String ROOT_ELEMENT = "$"; //$NON-NLS-$
	static final String TYPE_FN = "type()"; //$NON-NLS-$
	static final String SIZE_FN = "size()"; //$NON-NLS-$
	static final String STR_FN = "toString()"; //$NON-NLS-$
	static final String NUM_FN = "toNum()"; //$NON-NLS-$
	static final String ALL_ELEMENTS = "*"; //$NON-NLS-$
	static final String ALL_DECENDANTS = "..";
	static final String THIS_ELEMENT = "this"; //$NON-NLS-$

	/**
	 * Per-thread stack of objects that path expressions treat as the current element; the factory
	 * creates an empty linked list the first time a thread asks for it.
	 */
	private static final Threadlocal<List<Object>> THIS_STACK = new Threadlocal<>(new Threadlocal.Factory<List<Object>>() {
		@Override
		public List<Object> create(Map<String, Object> params) {
			return Utils.newLinkedList();
		}
	});
	/**
	 * Per-thread stack of root objects, pushed by toJsonInternal for the span of a write and
	 * popped again in its finally block.
	 */
	private static final Threadlocal<List<Object>> ROOT_STACK = new Threadlocal<>(new Threadlocal.Factory<List<Object>>() {
		@Override
		public List<Object> create(Map<String, Object> params) {
			return Utils.newLinkedList();
		}
	});
	
	/**
	 * Appends to the tail, which is the top read by getThisObj; get(null) creates the list on
	 * first use with no factory parameters.
	 */
	static final void pushThisStack(final Object obj) {
		THIS_STACK.get(null).add(obj);
	}

	/**
	 * Same as pushThisStack but for the root stack.
	 */
	static final void pushRootStack(final Object obj) {
		ROOT_STACK.get(null).add(obj);
	}

	static final void popThisStack(final Object obj) {
		popStack(THIS_STACK, obj);
	}

	static final void popRootStack(final Object obj) {
		popStack(ROOT_STACK, obj);
	}
	
	/**
	 * Removes the top only when it is the very same reference as obj (identity, not equals), so a
	 * pop with a different object leaves the stack untouched; a missing or empty stack is ignored.
	 */
	private static final void popStack(final Threadlocal<List<Object>> tls, final Object obj) {
		List<Object> stack = tls.get();
		if(!(stack == null || stack.isEmpty())) {
			if (stack.get(stack.size()-1) == obj) {
				stack.remove(stack.size() - 1);
			}
		}
	}

	static final Object getThisObj() {
		return getThObj(THIS_STACK);
	}
	
	static final Object getRootObj() {
		return getThObj(ROOT_STACK);
	}
	
	/**
	 * Returns the top of the given stack, or null when the thread has none or it is empty.
	 */
	private static final Object getThObj(final Threadlocal<List<Object>> tls) {
		List<Object> stack = tls.get();
		if (!(stack == null || stack.isEmpty())) {
			return stack.get(stack.size() - 1);
		}
		return null;
	}

	/**
	 * Holds REF while the current thread is writing JSON and null otherwise; isToJson only tests
	 * for non-null.
	 */
	static final ThreadLocal<JsonRef> TOJSONFLAG = Utils.newThreadLocal(); 
	/**
	 * Shared marker object; only its presence in TOJSONFLAG matters.
	 */
	static final JsonRef REF = new JsonRef();

	/**
	 * Lock whose lock and unlock just set and clear this thread's TOJSONFLAG; tryLock always
	 * returns false, newCondition returns null and lockInterruptibly does nothing. Since the flag
	 * is per thread, it marks a write in progress rather than excluding other threads.
	 */
	static final  ALock TOJSONLOCK = new ALock() {
		
		@Override
		public void unlock() {
			TOJSONFLAG.set(null);
		}
		
		@Override
		public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
			return false;
		}
		
		@Override
		public boolean tryLock() {
			return false;
		}
		
		@Override
		public java.util.concurrent.locks.Condition newCondition() {
			return null;
		}
		
		@Override
		public void lockInterruptibly() throws InterruptedException {
		}
		
		@Override
		public void lock() {
			TOJSONFLAG.set(REF);
		}
	};
	
	/**
	 * True while this thread is inside toJsonInternal; getJsonInternal uses it to keep numeric
	 * AsonConstant values wrapped during writing.
	 */
	static final boolean isToJson() {
		return TOJSONFLAG.get() != null;
	}
	
	/**
	 * Characters of the supported arithmetic operators; parseExp starts a new term at each of
	 * them.
	 */
	static final String ARTHMETIC_OPS = ArithmeticOperators.supportedOps();
	/**
	 * TWO is the base of the binary exponent in hexToBigDecimal and MINUS_ONE applies a leading
	 * minus sign there.
	 */
	private static final BigInteger TWO = BigInteger.valueOf(2);
	private static final BigDecimal MINUS_ONE = new BigDecimal(-1);

	/**
	 * Default integer and fraction precisions, read from environment settings with "short" and
	 * "float" as defaults; used by the short tokenize overload, getNumber and handleSpecialValues.
	 */
	static final Numeric START_NUMERIC = Numeric.get(Env.getEnv("ason.num", "short"));
	static final Fraction START_FRACTION = Fraction.get(Env.getEnv("ason.decimal", "float"));

	/**
	 * Reads the walker's current reference from its root once one exists, otherwise from its
	 * tokenizer.
	 */
	static final Object getFromJson(final JsonWalker helper) {
		if (helper.root == null) {
			return helper.tokenizer.get(helper.ref);
		}
		return helper.root.get(helper.ref);
	}
	
	/**
	 * Splits outside quotes and strips the quotes around quoted pieces.
	 */
	static final String[] splitStr(final String txt, final String pattern) throws InvalidJsonPathException {
		return splitStr(txt, pattern, true);
	}
	
	/**
	 * Splits txt at pattern, except inside single or double quotes. A null or empty txt gives null
	 * and an empty pattern gives the whole text. Example with pattern ".": "'a.b'.c" gives "a.b"
	 * and "c" when noQuotes is true, or "'a.b'" and "c" when it is false. A quoted piece must
	 * begin and end with the same quote kind, otherwise InvalidJsonPathException is thrown.
	 */
	static final String[] splitStr(final String txt, final String pattern, boolean noQuotes) throws InvalidJsonPathException {
		if (NullCheck.isNullOrEmpty(txt)) {
			return null;
		}
		if (NullCheck.isNullOrEmpty(pattern)) {
			return new String[] {txt};
		}
		char[] txtCharArray = txt.toCharArray();
		Collection<String> arr = new ArrayList<>();
		StringBuilder b = new StringBuilder();
		// Quote counts; an odd count means the scan is inside a quote of that kind.
		int dq = 0, sq = 0;

		for (int i = 0; i < txtCharArray.length; i++) {
			char c = txtCharArray[i];

			if (i > 0) {
				// A quote of the other kind inside an open quote is plain text and is not counted.
				if ((c == SINGLE_QUOTE || c == DOUBLE_QUOTE) && !(sq % 2 == 1 && c == DOUBLE_QUOTE) && !(dq % 2 == 1 && c == SINGLE_QUOTE)) {
					// An escaped quote outside any quote is rejected; inside a quote the preceding
					// backslash is removed from the buffer and the quote is kept as text without
					// being counted.
					if (txtCharArray[i - 1] == ESC_CHT) {
						if (sq % 2 == 0 && dq % 2 == 0) {
							throw new InvalidJsonPathException(txt);
						}
						// drop the escape character in front of the quote
						b = new StringBuilder(b.substring(0, b.length() - 1));
					} else if (c == SINGLE_QUOTE) {
						sq++;
					} else if (c == DOUBLE_QUOTE) {
						dq++;
					}
				}
				b.append(c);
			} else {
				// The first character has no predecessor, so it cannot be escaped and any quote
				// there just opens a quote.
				if (c == SINGLE_QUOTE) {
					sq++;
				} else if (c == DOUBLE_QUOTE) {
					dq++;
				}
				b.append(c);
			}

			// A split point exists only when both counts are even and the buffer ends with the
			// pattern.
			if (sq % 2 == 0 && dq % 2 == 0 && b.length() >= pattern.length()) {
				if (b.indexOf(pattern, b.length() - pattern.length()) != -1) {
					// No quotes were seen in this piece, so it is kept as is without the
					// separator.
					if (sq <= 0 && dq <= 0) {
						arr.add(b.substring(0, b.length() - pattern.length()));
					} else {
						char c1 = b.charAt(0);
						char c2 = b.charAt(b.length() - 2);
						if ((c1 == SINGLE_QUOTE && c2 == SINGLE_QUOTE) || (c1 == DOUBLE_QUOTE && c2 == DOUBLE_QUOTE)) {
							if (noQuotes) {
								arr.add(b.substring(1, b.length() - pattern.length() - 1));
							} else {
								arr.add(b.toString());
							}
						} else {
							throw new InvalidJsonPathException(txt);
						}
					}
					// Buffer and counts restart for each piece, so the quote check applies to
					// every piece separately.
					b = new StringBuilder();
					sq = dq = 0;
				}
			}
		}
		// The text after the last separator is checked the same way, but against its final
		// character; a trailing separator leaves an empty buffer and adds no empty piece.
		if (b.length() > 0) {
			if (sq <= 0 && dq <= 0) {
				arr.add(b.toString());
			} else {
				char c1 = b.charAt(0);
				char c2 = b.charAt(b.length() - 1);
				if ((c1 == SINGLE_QUOTE && c2 == SINGLE_QUOTE) || (c1 == DOUBLE_QUOTE && c2 == DOUBLE_QUOTE)) {
					if (noQuotes) {
						arr.add(b.substring(1, b.length() - 1));
					} else {
						arr.add(b.toString());
					}
				} else {
					throw new InvalidJsonPathException(txt);
				}
			}
		}
		// Copies the pieces into an array in the order they were found.
		String[] retArr = new String[arr.size()];
		int i = 0;
		for (String s : arr) {
			retArr[i++] = s;
		}
		return retArr;
	}

	/**
	 * Walks a dotted token through nested maps and returns deflt whenever a step is missing, null
	 * or out of range. A segment "name[n]" indexes the collection under name and "name[{...}]"
	 * takes the first map element whose entries match the braced JSON. Example: json
	 * {"a":{"b":[x,y]}} with token "a.b[1]" goes into map "a", then returns y from list "b".
	 */
	static final Object getDeep(final Map<String, Object> json, final String token, final Object deflt) {
		if (!NullCheck.isNullOrEmpty(token)) {
			// Plain split on ".", with no quote handling, so keys that contain a dot cannot be
			// addressed here.
			String[] split = split(token, ".");
			Map<String, Object> obj = json;
			for (int i = 0; i < split.length; i++) {
				if (obj != null) {
					String s = split[i];
					int indexOf = s.indexOf(OPEN_BLOCK_BRKT);
					if (indexOf != -1) {
						// Takes the first closing bracket, so the bracket content runs from the
						// first "[" to the first "]".
						int closeIdx = s.indexOf(CLOSE_BLOCK_BRKT);
						String substring = s.substring(indexOf + 1, closeIdx);
						try {
							// Text that is not an integer raises NumberFormatException and moves
							// to the map-filter branch below.
							int index = Integer.parseInt(substring);
							s = s.substring(0, indexOf);
							@SuppressWarnings("unchecked")
							Collection<Object> list = (Collection<Object>) obj.get(s);
							if (NullCheck.isNullOrEmpty(list)) {
								return deflt;
							} else if (list.size() <= index) {
								return deflt;
							} else if (i != split.length - 1) {
								// Indexing goes through toArray so any Collection works, in its
								// iteration order; an intermediate element must be a map.
								obj = (Map<String, Object>) list.toArray()[index];
							} else {
								return list.toArray()[index];
							}
						} catch (NumberFormatException e) {
							// When the bracket content is neither an integer nor braces, or no
							// element matches, obj stays as it was and the loop goes on with the
							// next segment.
							if (substring.indexOf(OPEN_CHAIN_BRKT) != -1 && substring.indexOf(CLOSE_CHAIN_BRKT) != -1) {
								@SuppressWarnings("unchecked")
								Map<String, Object> fromJson = (Map<String, Object>) new Ason().fromJson(substring);
								s = s.substring(0, indexOf);
								@SuppressWarnings("unchecked")
								Collection<Object> list = (Collection<Object>) obj.get(s);
								if (NullCheck.isNullOrEmpty(list)) {
									return deflt;
								} else {
									Iterator<Object> iterator = list.iterator();
									while (iterator.hasNext()) {
										Object lobj = iterator.next();
										// Non-map elements are skipped; the first map that match
										// accepts ends the search.
										if (Map.class.isAssignableFrom(lobj.getClass())) {
											if (match(fromJson, (Map<String, Object>) lobj)) {
												if (i != split.length - 1) {
													obj = (Map<String, Object>) lobj;
												} else {
													return (Map<String, Object>) lobj;
												}
												break;
											}
										}
									}
								}
							}
						}

					} else {
						// Plain key: on the last segment a null value gives deflt, on earlier
						// segments the value must be a map to continue.
						Object value = obj.get(s);
						if (i == split.length - 1) {
							if (value == null) {
								return deflt;
							} else {
								return value;
							}
						} else {
							obj = (Map<String, Object>) value;
						}
					}
				} else {
					return deflt;
				}
			}
		}
		// Reached for a null or empty token, and when the loop ends without returning.
		return deflt;
	}

	/**
	 * Subset test: every key of fromJson must be in lobj with an equal value, while lobj may hold
	 * more keys. Example: {"id":1} matches {"id":1,"n":"x"} but not {"id":2}. The same reference,
	 * including two nulls, matches; otherwise a null or empty map on either side does not.
	 */
	static final boolean match(final Map<String, Object> fromJson, final Map<String, Object> lobj) {
		if (fromJson == lobj) {
			return true;
		} else if (NullCheck.isNullOrEmpty(fromJson)) {
			return false;
		} else if (NullCheck.isNullOrEmpty(lobj)) {
			return false;
		}
		// existing map is of the size less than match-up map
		if (lobj.size() < fromJson.size()) {
			return false;
		}

		for (Map.Entry<String, Object> e : fromJson.entrySet()) {
			Object object = lobj.get(e.getKey());
			// A key mapped to null counts as missing, and a null pattern value never equals a
			// present value, so null pattern entries never match.
			if (object == null) {
				return false;
			} else {
				if (object.equals(e.getValue())) {
					continue;
				} else {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Splits on every literal occurrence of k, with no regular expressions or quotes, and keeps
	 * empty pieces: "a..b" on "." gives "a", "" and "b", and a trailing k gives a trailing "". A
	 * null or empty txt returns null.
	 */
	static final String[] split(String txt, final String k) {
		if (NullCheck.isNullOrEmpty(txt)) {
			return null;
		}
		int index = txt.indexOf(k);
		Collection<String> arr = Utils.newLinkedList();
		while (index >= 0) {
			arr.add(txt.substring(0, index));
			txt = txt.substring(index + k.length(), txt.length());
			index = txt.indexOf(k);
		}
		arr.add(txt);
		String[] retArr = new String[arr.size()];
		int i = 0;
		for (String s : arr) {
			retArr[i++] = s;
		}
		return retArr;
	}

	/**
	 * Builds a filter condition from the text inside a bracket. A quesC above one, or text with no
	 * operator, makes a not-null test of the whole text; braced text becomes a MATCHMAP test
	 * against the parsed map. Otherwise the first Condition in declaration order with inExp whose
	 * text occurs splits the text into left operand, operator and right operand. Text must not be
	 * empty on these paths, since its first character is read.
	 */
	static final ConditionExpression parseCondition(final String text, final int quesC) throws InvalidJsonPathException {
		if (quesC > 1) {
			return new ConditionExpression(Expression.parse(text, ExpressionType.VAL, true), Condition.NNULL, new Expression(null, ExpressionType.VAL));
		}
		// some map
		if (text.charAt(0) == OPEN_CHAIN_BRKT && text.charAt(text.length() - 1) == CLOSE_CHAIN_BRKT) {
			// The text is parsed as a JSON map, which match later compares against each element.
			Map<String, Object> fromJson = (Map<String, Object>) new Ason().fromJson(text);
			return new ConditionExpression(new Expression(fromJson, ExpressionType.VAL), Condition.MATCHMAP, new Expression(null, ExpressionType.PASS));
		}
		int idx = -1;
		Condition opr = null;
		// The first operator in declaration order wins even if another occurs earlier in the text,
		// so an operator whose text contains another's must be declared before it.
		for (Condition co : Condition.values()) {
			if (co.inExp) {
				idx = text.indexOf(co.c);
				if (idx != -1) {
					opr = co;
					break;
				}
			}
		}
		// No operator: the whole text is a value tested for not-null.
		if (idx == -1) {
			return new ConditionExpression(Expression.parse(text, ExpressionType.VAL, true), Condition.NNULL, new Expression(null, ExpressionType.VAL));
		} else if (idx == 0 && opr == Condition.NNULL) {
			return new ConditionExpression(Expression.parse(text.substring(opr.c.length(), text.length()), ExpressionType.VAL, true), Condition.EQ, new Expression(null, ExpressionType.VAL));
		}
		// Both sides are parsed as values; the right side starts just after the operator text.
		return new ConditionExpression(Expression.parse(text.substring(0, idx), ExpressionType.VAL, true), opr,
				Expression.parse(text.substring(idx + opr.c.length()), ExpressionType.VAL, true));
	}

	/**
	 * Writes value at the position a parsed path names, creating missing maps and lists on the
	 * way. An unresolved path (ref null) is rewound through prev to the last resolved node, then
	 * walked forward through next: list operators get new lists from overwriteIsListOpr and a
	 * token followed by another token gets an empty map, until the tail receives value. A resolved
	 * pure-token path just puts value into its parent. Example: on {} the path a[1].b builds "a"
	 * as two empty maps and puts "b" into them.
	 */
	static final void overwrite(final JsonPath path, final Object value) {
		if (path.ref == null) {
			JsonPath c = path;
			// Some earlier node, at least the root, must already have a ref, or the rewind runs
			// off the start.
			while (c.ref == null) { // go to the root
				c = c.prev;
			}
			for (;;) {
				c = c.next;
				// Looks one node ahead so the container for the next step exists before that step
				// is written.
				if (!c.isTail() && c.next.isListOpr) {
					// [*], [1,2,3], [1:2:3] 
					c = overwriteIsListOpr(c.next);
				} else if (!c.isTail() && c.next.isPureToken()) {
					// does the current token exist in Map
					// e.g. root.tk1.tk2
					// with root Map is empty {}
					// root.tk1 will return null
					// root.tk1.tk2 will return null.tk2 which is null
					// which is because root.tk1 is null
					// to make it not-null
					// {} will become {"tk1": {}"}
					overwriteNotnull(c.prev.ref, Utils.newMap(), c);
					c = c.next;
				}
				// The tail receives the real value and ends the walk.
				if (c.isTail()) {
					overwriteNotnull(c.prev.ref, value, c); // end here
					return;
				}
				// move to next
				if (c.isPureToken()) {
					if (c.next.isListOpr) {
						c = overwriteIsListOpr(c);
						continue;
					} else if (c.next.isPureToken()) {
						// does the current token exist in Map
						// e.g. root.tk1.tk2
						// with root Map is empty {}
						// root.tk1 will return null
						// root.tk1.tk2 will return null.tk2 which is null
						// which is because root.tk1 is null
						// to make it not-null
						// {} will become {"tk1": {}"}
						overwriteNotnull(c.prev.ref, Utils.newMap(), c);
					}
				}
			}
		} else if (path.ref != null && path.isPureToken()) {
			// set value
			overwriteNotnull(path.prev.ref, value, path);
		}
	}

	/**
	 * Consumes consecutive list-operator nodes from c up to the next pure token, collects every
	 * index they name and builds a new list of (largest index + 1) empty maps. The list is set as
	 * the parent's ref, written into the grandparent when the parent is a named token, and set as
	 * ref of every consumed node; the first pure token after them is returned. Example: [0,3]
	 * yields indexes 0 and 3 and a list of four maps, which replaces whatever was under that key.
	 */
	static final JsonPath overwriteIsListOpr(JsonPath c) {
		JsonPath c1 = c;
		List<Integer> idxs = Utils.newLinkedList();
		List<JsonPath> paths = Utils.newLinkedList();
		do {
			paths.add(c);
			getIdxs(c, idxs);
			c = c.next;
		} while (!c.isPureToken());
		// Sorting puts the largest index last, which fixes the list size.
		Collections.sort(idxs);
		int size = idxs.get(idxs.size()-1) + 1;
		
		List<Object> list = Utils.newArrList(size);
		for (int i=0; i<size; i++) {
			list.add(Utils.newMap());
		}
		c1.prev.ref = list;
		// A named parent must also be stored into its own container, or the new list would be
		// reachable only through the path nodes.
		if(c1.prev.isPureToken()) {
			overwriteNotnull(c1.prev.prev.ref, list, c1.prev);
		}
		for (JsonPath p : paths) {
			p.ref = list;
		}
		return c;
	}


	/**
	 * Adds the indexes named by one bracket token, with its outer brackets removed. A comma range
	 * adds each part; a three-part slice adds start, end and step alike, so "[1:5:2]" adds 1, 5
	 * and 2; a single integer is added as is. Map filters, conditions and "*" add nothing. Parts
	 * are parsed without trimming, so "1, 2" throws NumberFormatException.
	 */
	static final void getIdxs(JsonPath c, List<Integer> idxs) {
		String trim = c.token.trim();
		String substring = trim.substring(1, trim.length()-1);
		if (c.intr == JPathInterpreter.COMMARANGE) {
			String[] split = substring.split(",");
			for (String s : split) {
				idxs.add(Integer.parseInt(s));
			}
		} else if (trim.indexOf(":") != -1) {
			String[] split = substring.split(":"); 
			if(split.length == 3) {
				idxs.add(Integer.parseInt(split[0]));
				idxs.add(Integer.parseInt(split[1]));
				idxs.add(Integer.parseInt(split[2]));
			}
		} else if (!(substring.charAt(0) == OPEN_CHAIN_BRKT && substring.charAt(substring.length()-1) == CLOSE_CHAIN_BRKT)
				&& c.intr != JPathInterpreter.CONDITION && !"*".equals(substring)) {
			// maps, conditions and wildcards carry no index
			idxs.add(Integer.parseInt(substring));
		}
	}
		
	/**
	 * Writes value under path.token into ref2, which must not be null. For a collection or object
	 * array every map element gets the entry and path.ref is left unchanged; for a map the entry
	 * is put and path.ref becomes value so the next node resolves against it. Other types are left
	 * untouched.
	 */
	static final void overwriteNotnull(final Object ref2, final Object value, final JsonPath path) {
		if (Collection.class.isAssignableFrom(ref2.getClass())) {
			Object[] arr = ((Collection<?>) ref2).toArray();
			overwrite(value, arr, path);
		} else if (ref2.getClass().isArray()) {
			Object[] arr = (Object[]) ref2;
			overwrite(value, arr, path);
		} else if (Map.class.isAssignableFrom(ref2.getClass())) {
			((Map<String, Object>) ref2).put(path.token, value); // here is ref2 as Map
			path.ref = value;
		}
	}

	/**
	 * Puts the entry into each map element of arr, skipping non-maps; elements must not be null.
	 */
	static final void overwrite(final Object value, final Object[] arr, final JsonPath path) {
		for (Object obj : arr) {
			if (Map.class.isAssignableFrom(obj.getClass())) {
				((Map<String, Object>) obj).put(path.token, value);
			}
		}
	}

	/**
	 * Shapes a query result according to the Ason flags: collections and arrays go through the
	 * overloads below, maps are wrapped unmodifiable when JSON_UNMOD is set, and anything else is
	 * returned unchanged.
	 */
	static final Object convert(final Object obj) {
		if (obj == null) {
			return null;
		}
		if (Collection.class.isAssignableFrom(obj.getClass())) {
			return convert((Collection<Object>) obj);
		}
		if (Map.class.isAssignableFrom(obj.getClass())) {
			if (Ason.JSON_UNMOD) {
				return Utils.unmodifiableMap((Map<?, ?>) obj);
			}
			return obj;
		}
		if (obj.getClass().isArray()) {
			return convert((Object[]) obj);
		}
		return obj;
	}

	/**
	 * With JSON_RETSINGLE a one-element collection is replaced by its converted element, so [[5]]
	 * becomes 5; an empty collection stays a collection. With JSON_UNMOD the remaining collection
	 * is wrapped unmodifiable.
	 */
	static final Object convert(final Collection<Object> arr) {
		if (arr == null) {
			return null;
		}
		if (Ason.JSON_RETSINGLE) {
			if (arr.size() == 1) {
				return convert((arr.toArray()[0]));
			} else {
				if (Ason.JSON_UNMOD) {
					return Utils.unmodifiableCollection(arr);
				}
				return arr;
			}
		} else {
			if (Ason.JSON_UNMOD) {
				return Utils.unmodifiableCollection(arr);
			}
			return arr;
		}
	}

	/**
	 * Same rules as for collections; under JSON_UNMOD the array is copied into a list first, so
	 * the caller gets a List rather than an array.
	 */
	static final Object convert(final Object[] arr) {
		if (arr == null) {
			return null;
		}
		if (Ason.JSON_RETSINGLE) {
			if (arr.length == 1) {
				return convert((arr[0]));
			} else {
				if (Ason.JSON_UNMOD) {
					return Utils.unmodifiableList(Utils.newLinkedList(arr));
				}
				return arr;
			}
		} else {
			if (Ason.JSON_UNMOD) {
				return Utils.unmodifiableList(Utils.newLinkedList(arr));
			}
			return arr;
		}
	}

	/**
	 * Returns the first FUNCTION_LIST entry that claims the path, or null when none does.
	 */
	static final JsonArrayFunctions getFunction(final JsonPath path) {
		for (JsonArrayFunctions c : FUNCTION_LIST) {
			if (c.contains(path)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Parses substring as a JSON map and keeps every map element of arr that match accepts,
	 * skipping non-maps; elements must not be null. The result goes through convert, so with
	 * JSON_RETSINGLE a single hit is returned alone and no hits give an empty collection.
	 */
	static final Object mapMatchCondition(final String substring, final Object[] arr) {
		@SuppressWarnings("unchecked")
		Map<String, Object> fromJson = (Map<String, Object>) new Ason().fromJson(substring);
		Collection<Object> list = Utils.newLinkedList();
		for (Object lobj : arr) {
			if (Map.class.isAssignableFrom(lobj.getClass())) {
				if (match(fromJson, (Map<String, Object>) lobj)) {
					list.add(lobj);
				}
			}
		}
		return convert(list);
	}

	/**
	 * Evaluates an index expression against arr: "@.length" becomes the length and "last()"
	 * becomes length minus one, then signed integer terms are summed. Each operator character
	 * starts a new term and stays at its front; a leading "+" is dropped before parsing, other
	 * characters are parsed with the term. Example with length 5: "@.length-2" becomes "5-2",
	 * giving terms 5 and -2 and the result 3.
	 */
	static final int parseExp(final String substring, final Object[] arr) {
		String replaceAll = Utils.replaceAll(substring, JSON_LENGTH, String.valueOf(arr.length));
		replaceAll = Utils.replaceAll(replaceAll, LAST_JSON_FN, String.valueOf(arr.length - 1));
		char[] chars = replaceAll.toCharArray();
		int id = 0;
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < chars.length; i++) {
			char ch = chars[i];
			if (ARTHMETIC_OPS.indexOf(ch) != -1) {
				if (b.length() != 0) {
					if (b.charAt(0) == ArithmeticOperators.ADD.opr) {
						id = id + Integer.parseInt(b.substring(1));
					} else {
						id = id + Integer.parseInt(b.toString());
					}
					b = new StringBuilder();
				}
				b.append(ch);
			} else {
				b.append(ch);
			}
		}
		// Adds the final term; an empty expression makes parseInt throw NumberFormatException.
		id = id + Integer.parseInt(b.toString());
		return id;
	}

	/**
	 * Parses a path expression as a token expression.
	 */
	static final Expression parseExp(final String strExp) throws InvalidJsonPathException {
		return parseExp(strExp, ExpressionType.TKN);
	}
	
	/**
	 * A new parser per call, so no parser state carries over between calls.
	 */
	static final Expression parseExp(final String strExp, final ExpressionType eType) throws InvalidJsonPathException {
		return new ExpressionParser().parseStr(strExp, eType);
	}

	/**
	 * Turns a scanned literal into a value: quoted text stays a String, empty text becomes the
	 * empty string, and "null", "true" and "false" are matched ignoring case; everything else goes
	 * to getValue. Example: unquoted TRUE gives Boolean.TRUE, while quoted null stays the text.
	 */
	static final Object getObjValue(final String value, final boolean withQuote, final boolean dot,
			final Numeric nprecision, final Fraction fprecision) {
		if (withQuote) {
			return value;
		} else if (value.length() == 0) {
			return VOID_STR;
		} else if (NULL_CONSTANT_VALUE.equalsIgnoreCase(value)) {
			return null;
		} else if ("true".equalsIgnoreCase(value)) {
			return Boolean.TRUE;
		} else if ("false".equalsIgnoreCase(value)) {
			return Boolean.FALSE;
		}
		return getValue(value, dot, nprecision, fprecision);
	}

	/**
	 * Parses text into an AsonConstant that keeps both the source text and the number. A null
	 * value becomes zero under JSON_NULLASZERO and null otherwise; text Utils.getNum rejects goes
	 * to handleSpecialValues.
	 */
	static final AsonConstant getValue(final String value, final boolean dot, final Numeric nprecision,
			final Fraction fprecision) {
		if (value == null) {
			if (Ason.JSON_NULLASZERO) {
				return AsonConstant.constant(value, Integer.valueOf(0));
			}
			return null;
		}
		try {
			return AsonConstant.constant(value, Utils.getNum(value, dot, nprecision, fprecision));
		} catch (NumberFormatException e) {
			return handleSpecialValues(value);
		}
	}

	/**
	 * Handles text that is not a plain number. NaN and Infinity, with an optional minus sign, are
	 * matched ignoring case after trimming; signed 0x text goes to hexToBigDecimal, and 0b, 0o and
	 * 0q prefixes read base 2, 8 and 4, using stringToBigDecimal when there is a point. Example:
	 * "0b101" gives 5 and "0q1.2" gives 1.5. Prefix checks use the untrimmed text, and anything
	 * else, including a bare "0x", becomes a constant of the text alone.
	 */
	static final AsonConstant handleSpecialValues(final String value) {
		String trim = value.trim();
		if ("Nan".equalsIgnoreCase(trim)) {
			return AsonConstant.constant(value, Double.valueOf(Double.NaN));
		} else if ("-Nan".equalsIgnoreCase(trim)) {
			return AsonConstant.constant(value, Double.valueOf(Double.NaN));
		} else if ("Infinity".equalsIgnoreCase(trim)) {
			return AsonConstant.constant(value, Double.valueOf(Double.POSITIVE_INFINITY));
		} else if ("-Infinity".equalsIgnoreCase(trim)) {
			return AsonConstant.constant(value, Double.valueOf(Double.NEGATIVE_INFINITY));
		} else if (value.length() > 2) {
			// Digits after the two-character prefix; the hex branch ignores this and passes the
			// whole text, sign included.
			String substring = value.substring(2);
			if (value.startsWith("0x") || value.startsWith("+0x") || value.startsWith("-0x") || value.startsWith("0X") || value.startsWith("+0X")
					|| value.startsWith("-0X")) {
				Number number = hexToBigDecimal(value);
				// A 'p' exponent makes hexToBigDecimal return a BigDecimal, read at fraction
				// precision; otherwise it returns a BigInteger, read at integer precision.
				if (BigDecimal.class.isAssignableFrom(number.getClass())) {
					return AsonConstant.constant(value, START_FRACTION.value((BigDecimal) number));
				} else {
					return AsonConstant.constant(value, START_NUMERIC.value((BigInteger) number));
				}
			} else if (value.startsWith("0b") || value.startsWith("0B")) {
				if (substring.indexOf('.') != -1) {
					return AsonConstant.constant(value, START_FRACTION.value(stringToBigDecimal(substring, 2)));
				} else {
					return AsonConstant.constant(value, START_NUMERIC.value(new BigInteger(substring, 2)));
				}
			} else if (value.startsWith("0o") || value.startsWith("0O")) {
				if (substring.indexOf('.') != -1) {
					return AsonConstant.constant(value, START_FRACTION.value(stringToBigDecimal(substring, 8)));
				} else {
					return AsonConstant.constant(value, START_NUMERIC.value(new BigInteger(substring, 8)));
				}
			} else if (value.startsWith("0q") || value.startsWith("0Q")) {
				if (substring.indexOf('.') != -1) {
					return AsonConstant.constant(value, START_FRACTION.value(stringToBigDecimal(substring, 4)));
				} else {
					return AsonConstant.constant(value, START_NUMERIC.value(new BigInteger(substring, 4)));
				}
			}
		}
		return AsonConstant.constant(value);
	}

	/**
	 * Reads the digits without the point in the given base and divides by the base raised to the
	 * number of digits after the point, computed in double. Example in base 4: "1.2" gives 12 in
	 * base 4 = 6, divided by 10 in base 4 = 4, so 1.5. Precision is limited to a double, which is
	 * then turned into a BigDecimal through its decimal string.
	 */
	static final BigDecimal stringToBigDecimal(final String s, final int base) {
		String withoutPeriod = s.replace(".", "");
		double value = new BigInteger(withoutPeriod, base).doubleValue();
		String binaryDivisor = "1" + "0".repeat(s.split("\\.")[1].length());
		double divisor = new BigInteger(binaryDivisor, base).doubleValue();
		double val = value / divisor;
		return new BigDecimal(String.valueOf(val));
	}

	/**
	 * Parses optionally signed hexadecimal text starting with 0x or 0X, rejecting other text with
	 * JsonParseException. Without a 'p' exponent the result is a BigInteger; with one it is
	 * mantissa times two to the exponent as a BigDecimal. Example: "0x1.8p1" has mantissa 18 in
	 * hex = 24 with one fractional digit, so the exponent becomes 1 - 4 = -3 and 24 / 8 = 3.
	 */
	static final Number hexToBigDecimal(String hex) {
		BigDecimal sign = null;
		if (hex.startsWith("-")) {
			hex = hex.substring(1);
			sign = MINUS_ONE;
		} else if (hex.startsWith("+")) {
			hex = hex.substring(1);
		}

		if (!hex.startsWith("0x") && !hex.startsWith("0X")) {
			throw new JsonParseException("not a hexadecimal floating point constant");
		}
		hex = hex.substring(2);
		int p = hex.indexOf("p");
		if (p < 0) {
			p = hex.indexOf("P");
		}
		if (p < 0) {
			if (sign == null) {
				return new BigInteger(hex, 16);
			} else {
				return new BigInteger(hex, 16).multiply(new BigInteger("-1"));
			}
		}
		String mantissa = hex.substring(0, p);
		String exponent = hex.substring(p + 1);

		// Each hex digit after the point is worth four binary places, so the point is removed and
		// the exponent lowered to match.
		int hexadecimalPoint = mantissa.indexOf(".");
		int hexadecimalPlaces = 0;
		if (hexadecimalPoint >= 0) {
			hexadecimalPlaces = mantissa.length() - 1 - hexadecimalPoint;
			mantissa = mantissa.substring(0, hexadecimalPoint) + mantissa.substring(hexadecimalPoint + 1);
		}

		// The exponent is decimal text and may carry its own sign.
		int binaryExponent = Integer.valueOf(exponent).intValue() - hexadecimalPlaces * 4;
		boolean positive = true;
		if (binaryExponent < 0) {
			binaryExponent = -binaryExponent;
			positive = false;
		}

		BigDecimal base = new BigDecimal(new BigInteger(mantissa, 16));
		BigDecimal factor = new BigDecimal(TWO.pow(binaryExponent));
		// Dividing by a power of two always gives a finite decimal, so divide without a
		// MathContext cannot fail on a non-terminating expansion.
		BigDecimal value = positive ? base.multiply(factor) : base.divide(factor);

		if (sign != null) {
			value = value.multiply(sign);
		}
		return value;
	}

	/**
	 * Null becomes zero under JSON_NULLASZERO and null otherwise, a Number is returned unchanged,
	 * and anything else is parsed from its text, as a fraction when the text has a point.
	 */
	static final Number getNumber(final Object obj) {
		if (obj == null) {
			if (Ason.JSON_NULLASZERO) {
				return Integer.valueOf(0);
			}
			return null;
		}
		if (Number.class.isAssignableFrom(obj.getClass())) {
			return (Number) obj;
		}
		String string = obj.toString();
		return Utils.getNum(string, string.indexOf(".") != -1, START_NUMERIC, START_FRACTION);
	}

	/**
	 * A String, or a value not already of the requested type, is converted from its text by
	 * convertTo; a value that already fits is returned as is. fromJsonNative must not be null.
	 */
	@SuppressWarnings("unchecked")
	static final <T> T convertToPrimitiveType(final Class<T> type, final Object fromJsonNative) {
		if (fromJsonNative.getClass() == String.class) {
			return (T) convertTo(type, fromJsonNative);
		} else if (type.isAssignableFrom(fromJsonNative.getClass())) {
			return (T) fromJsonNative;
		} else {
			return (T) convertTo(type, fromJsonNative.toString());
		}
	}

	/**
	 * Picks the element converter by exact array class; any other array type returns null.
	 */
	static final Object convertTo(final Class<?> type, final Collection<?> fromJsonNative) {
		if (boolean[].class == type) {
			return convertTobolArr(fromJsonNative);
		} else if (Boolean[].class == type) {
			return convertToBolArr(fromJsonNative);
		} else if (char[].class == type) {
			return convertTocharArr(fromJsonNative);
		} else if (Character[].class == type) {
			return convertToCharArr(fromJsonNative);
		} else if (byte[].class == type) {
			return convertTobyteArr(fromJsonNative);
		} else if (Byte[].class == type) {
			return convertToByteArr(fromJsonNative);
		} else if (short[].class == type) {
			return convertToshortArr(fromJsonNative);
		} else if (Short[].class == type) {
			return convertToShortArr(fromJsonNative);
		} else if (int[].class == type) {
			return convertTointArr(fromJsonNative);
		} else if (Integer[].class == type) {
			return convertToIntArr(fromJsonNative);
		} else if (long[].class == type) {
			return convertTolongArr(fromJsonNative);
		} else if (Long[].class == type) {
			return convertToLongArr(fromJsonNative);
		} else if (float[].class == type) {
			return convertTofltArr(fromJsonNative);
		} else if (Float[].class == type) {
			return convertToFltArr(fromJsonNative);
		} else if (double[].class == type) {
			return convertTodblArr(fromJsonNative);
		} else if (Double[].class == type) {
			return convertToDblArr(fromJsonNative);
		} else if (BigInteger[].class == type) {
			return convertToBiArr(fromJsonNative);
		} else if (BigDecimal[].class == type) {
			return convertToBdArr(fromJsonNative);
		} else if (String[].class == type) {
			return convertToStrArr(fromJsonNative);
		}
		return null;
	}

	/**
	 * The array has one slot per element; a null element only advances the index, so its slot
	 * keeps the default and later elements keep their positions. The converters below follow the
	 * same scheme.
	 */
	static Object convertToStrArr(final Collection<?> fromJsonNative) {
		String[] array = new String[fromJsonNative.size()];
		int i = 0;
		for (Object o : fromJsonNative) {
			if (o != null) {
				if (String.class.isAssignableFrom(o.getClass())) {
					array[i++] = (String) o;
				} else {
					array[i++] = o.toString();
				}
			} else {
				i++;
			}
		}
		return array;
	}

	/**
	 * Elements of other types are rebuilt from their text, so the Double 0.1 becomes the
	 * BigDecimal 0.1 rather than its binary expansion.
	 */
	static Object convertToBdArr(final Collection<?> fromJsonNative) {
		BigDecimal[] array = new BigDecimal[fromJsonNative.size()];
		int i = 0;
		for (Object o : fromJsonNative) {
			if (o != null) {
				if (BigDecimal.class.isAssignableFrom(o.getClass())) {
					array[i++] = (BigDecimal) o;
				} else {
					array[i++] = new BigDecimal(o.toString());
				}
			} else {
				i++;
			}
		}
		return array;
	}

	static Object convertToBiArr(final Collection<?> fromJsonNative) {
		BigInteger[] array = new BigInteger[fromJsonNative.size()];
		int i = 0;
		for (Object o : fromJsonNative) {
			if (o != null) {
				if (BigInteger.class.isAssignableFrom(o.getClass())) {
					array[i++] = (BigInteger) o;
				} else {
					array[i++] = new BigInteger(o.toString());
				}
			} else {
				i++;
			}
		}
		return array;
	}

	/**
	 * Non-null elements that are not already the target wrapper must be Numbers, since they are
	 * cast before narrowing.
	 */
	static Object convertToDblArr(final Collection<?> fromJsonNative) {
		Double[] array = new Double[fromJsonNative.size()];
		int i = 0;
		for (Object o : fromJsonNative) {
			if (o != null) {
				if (Double.class.isAssignableFrom(o.getClass())) {
					array[i++] = (Double) o;
				} else {
					array[i++] = ((Number) o).doubleValue();
				}
			} else {
				i++;
			}
		}
		return array;
	}

	/**
	 * Primitive arrays leave 0 in slots of null elements, and every non-null element must be a
	 * Number.
	 */
	static Object convertTodblArr(final Collection<?> fromJsonNative) {
		double[] array = new double[fromJsonNative.size()];
		int i = 0;
		for (Object o : fromJsonNative) {
			if (o != null) {
				array[i++] = ((Number) o).doubleValue();
			} else {
				i++;
			}
		}
		return array;
	}

	static Object convertToFltArr(final Collection<?> fromJsonNative) {
		Float[] array = new Float[fromJsonNative.size()];
		int i = 0;
		for (Object o : fromJsonNative) {
			if (o != null) {
				if (Float.class.isAssignableFrom(o.getClass())) {
					array[i++] = (Float) o;
				} else {
					array[i++] = ((Number) o).floatValue();
				}
			} else {
				i++;
			}
		}
		return array;
	}

	static Object convertTofltArr(final Collection<?> fromJsonNative) {
		float[] array = new float[fromJsonNative.size()];
		int i = 0;
		for (Object o : fromJsonNative) {
			if (o != null) {
				array[i++] = ((Number) o).floatValue();
			} else {
				i++;
			}
		}
		return array;
	}

	static Object convertToLongArr(final Collection<?> fromJsonNative) {
		Long[] array = new Long[fromJsonNative.size()];
		int i = 0;
		for (Object o : fromJsonNative) {
			if (o != null) {
				if (Long.class.isAssignableFrom(o.getClass())) {
					array[i++] = (Long) o;
				} else {
					array[i++] = ((Number) o).longValue();
				}
			} else {
				i++;
			}
		}
		return array;
	}

	static Object convertTolongArr(final Collection<?> fromJsonNative) {
		long[] array = new long[fromJsonNative.size()];
		int i = 0;
		for (Object o : fromJsonNative) {
			if (o != null) {
				array[i++] = ((Number) o).longValue();
			} else {
				i++;
			}
		}
		return array;
	}

	static Object convertToIntArr(final Collection<?> fromJsonNative) {
		Integer[] array = new Integer[fromJsonNative.size()];
		int i = 0;
		for (Object o : fromJsonNative) {
			if (o != null) {
				if (Integer.class.isAssignableFrom(o.getClass())) {
					array[i++] = (Integer) o;
				} else {
					array[i++] = ((Number) o).intValue();
				}
			} else {
				i++;
			}
		}
		return array;
	}

	static Object convertTointArr(final Collection<?> fromJsonNative) {
		int[] array = new int[fromJsonNative.size()];
		int i = 0;
		for (Object o : fromJsonNative) {
			if (o != null) {
				array[i++] = ((Number) o).intValue();
			} else {
				i++;
			}
		}
		return array;
	}

	static Object convertToShortArr(final Collection<?> fromJsonNative) {
		Short[] array = new Short[fromJsonNative.size()];
		int i = 0;
		for (Object o : fromJsonNative) {
			if (o != null) {
				if (Short.class.isAssignableFrom(o.getClass())) {
					array[i++] = (Short) o;
				} else {
					array[i++] = ((Number) o).shortValue();
				}
			} else {
				i++;
			}
		}
		return array;
	}

	static Object convertToshortArr(final Collection<?> fromJsonNative) {
		short[] array = new short[fromJsonNative.size()];
		int i = 0;
		for (Object o : fromJsonNative) {
			if (o != null) {
				array[i++] = ((Number) o).shortValue();
			} else {
				i++;
			}
		}
		return array;
	}

	static Object convertToByteArr(final Collection<?> fromJsonNative) {
		Byte[] array = new Byte[fromJsonNative.size()];
		int i = 0;
		for (Object o : fromJsonNative) {
			if (o != null) {
				if (Byte.class.isAssignableFrom(o.getClass())) {
					array[i++] = (Byte) o;
				} else {
					array[i++] = ((Number) o).byteValue();
				}
			} else {
				i++;
			}
		}
		return array;
	}

	static Object convertTobyteArr(final Collection<?> fromJsonNative) {
		byte[] array = new byte[fromJsonNative.size()];
		int i = 0;
		for (Object o : fromJsonNative) {
			if (o != null) {
				array[i++] = ((Number) o).byteValue();
			} else {
				i++;
			}
		}
		return array;
	}

	/**
	 * Each element contributes the first character of its text.
	 */
	static Object convertToCharArr(final Collection<?> fromJsonNative) {
		Character[] array = new Character[fromJsonNative.size()];
		int i = 0;
		for (Object o : fromJsonNative) {
			if (o != null) {
				String s = o.toString();
				if (!NullCheck.isNullOrEmpty(s)) {
					array[i++] = s.charAt(0);
				}
			} else {
				i++;
			}
		}
		return array;
	}

	static Object convertTocharArr(final Collection<?> fromJsonNative) {
		char[] array = new char[fromJsonNative.size()];
		int i = 0;
		for (Object o : fromJsonNative) {
			if (o != null) {
				String s = o.toString();
				if (!NullCheck.isNullOrEmpty(s)) {
					array[i++] = s.charAt(0);
				}
			} else {
				i++;
			}
		}
		return array;
	}

	/**
	 * Non-Boolean elements are parsed from text, so only "true" ignoring case gives true and any
	 * other text gives false.
	 */
	static Object convertToBolArr(final Collection<?> fromJsonNative) {
		Boolean[] array = new Boolean[fromJsonNative.size()];
		int i = 0;
		for (Object o : fromJsonNative) {
			if (o != null) {
				if (o.getClass() != boolean.class && o.getClass() != Boolean.class) {
					array[i++] = Boolean.parseBoolean(o.toString());
				} else {
					array[i++] = (Boolean) o;
				}
			} else {
				i++;
			}
		}
		return array;
	}

	static Object convertTobolArr(final Collection<?> fromJsonNative) {
		boolean[] array = new boolean[fromJsonNative.size()];
		int i = 0;
		for (Object o : fromJsonNative) {
			if (o != null) {
				if (o.getClass() != boolean.class && o.getClass() != Boolean.class) {
					array[i++] = Boolean.parseBoolean(o.toString());
				} else {
					array[i++] = (Boolean) o;
				}
			} else {
				i++;
			}
		}
		return array;
	}

	/**
	 * Converts one value to a scalar type by the first exact match. Primitive targets always parse
	 * the text, while wrapper targets reuse an instance of that class and parse anything else;
	 * char and Character take the first character, so empty text fails. CharSequence targets go to
	 * parseCharSeq, enums to parseEnum and Date types to Utils.DATE_PARSER, and unmatched types
	 * return s unchanged. Example: "3.0" for int throws NumberFormatException.
	 */
	static final Object convertTo(final Class<?> type, final Object s) {
		if (Number.class == type) {
			return START_NUMERIC.valueObj(s);
		} else if (boolean.class == type) {
			return Boolean.parseBoolean(s.toString());
		} else if (Boolean.class == type) {
			return parseBol(s);
		} else if (char.class == type) {
			return s.toString().charAt(0);
		} else if (Character.class == type) {
			return s.toString().charAt(0);
		} else if (byte.class == type) {
			return Byte.parseByte(s.toString());
		} else if (Byte.class == type) {
			return parseByte(s);
		} else if (short.class == type) {
			return Short.parseShort(s.toString());
		} else if (Short.class == type) {
			return parseShort(s);
		} else if (int.class == type) {
			return Integer.parseInt(s.toString());
		} else if (Integer.class == type) {
			return parseInt(s);
		} else if (long.class == type) {
			return Long.parseLong(s.toString());
		} else if (Long.class == type) {
			return parseLong(s);
		} else if (float.class == type) {
			return Float.parseFloat(s.toString());
		} else if (Float.class == type) {
			return parseFlt(s);
		} else if (double.class == type) {
			return Double.parseDouble(s.toString());
		} else if (Double.class == type) {
			return parseDbl(s);
		} else if (CharSequence.class.isAssignableFrom(type)) {
			return parseCharSeq(s);
		} else if (BigDecimal.class == type) {
			return parseBd(s);
		} else if (BigInteger.class == type) {
			return parseBi(s);
		} else if (Enum.class.isAssignableFrom(type)) {
			return parseEnum(type, s);
		} else if (Date.class.isAssignableFrom(type)) {
			return Utils.DATE_PARSER.parse(s);
		}
		return s;
	}

	/**
	 * The text "null" in any case maps to null; any other CharSequence is returned as it is, not
	 * copied to a String.
	 */
	static Object parseCharSeq(final Object s) {
		if (NULL_CONSTANT_VALUE.equalsIgnoreCase(s.toString())) {
			return null;
		} else if (CharSequence.class.isAssignableFrom(s.getClass())) {
			return (CharSequence) s;
		} else {
			return s.toString();
		}
	}

	/**
	 * Matches the text exactly, case included, against each constant's toString; when nothing
	 * matches the text itself is returned, so the caller may get a String rather than an enum.
	 */
	static Object parseEnum(final Class<?> type, final Object s) {
		Object[] enumConstants = type.getEnumConstants();
		String str = s.toString();
		for (Object o : enumConstants) {
			if (o.toString().equals(str)) {
				return o;
			}
		}
		return str;
	}

	/**
	 * These parse helpers return a value already of their class unchanged and otherwise parse its
	 * text; bad text throws NumberFormatException.
	 */
	static Object parseBi(final Object s) {
		if (BigInteger.class.isAssignableFrom(s.getClass())) {
			return (BigInteger) s;
		} else {
			return new BigInteger(s.toString());
		}
	}

	static Object parseBd(final Object s) {
		if (BigDecimal.class.isAssignableFrom(s.getClass())) {
			return (BigDecimal) s;
		} else {
			return new BigDecimal(s.toString());
		}
	}

	static Object parseDbl(final Object s) throws NumberFormatException {
		if (Double.class.isAssignableFrom(s.getClass())) {
			return (Double) s;
		} else {
			return Double.parseDouble(s.toString());
		}
	}

	static Object parseFlt(final Object s) throws NumberFormatException {
		if (Float.class.isAssignableFrom(s.getClass())) {
			return (Float) s;
		} else {
			return Float.parseFloat(s.toString());
		}
	}

	static Object parseLong(final Object s) throws NumberFormatException {
		if (Long.class.isAssignableFrom(s.getClass())) {
			return (Long) s;
		} else {
			return Long.parseLong(s.toString());
		}
	}

	static Object parseInt(final Object s) throws NumberFormatException {
		if (Integer.class.isAssignableFrom(s.getClass())) {
			return (Integer) s;
		} else {
			return Integer.parseInt(s.toString());
		}
	}

	static Object parseShort(final Object s) throws NumberFormatException {
		if (Short.class.isAssignableFrom(s.getClass())) {
			return (Short) s;
		} else {
			return Short.parseShort(s.toString());
		}
	}

	static Object parseByte(final Object s) throws NumberFormatException {
		if (Byte.class.isAssignableFrom(s.getClass())) {
			return (Byte) s;
		} else {
			return Byte.parseByte(s.toString());
		}
	}

	static Object parseBol(final Object s) {
		if (Boolean.class.isAssignableFrom(s.getClass())) {
			return (Boolean) s;
		} else {
			return Boolean.parseBoolean(s.toString());
		}
	}

	/**
	 * Evaluates path against json and returns deflt when the result is null. json is the current
	 * element only while the path is evaluated, and the finally block restores the stack even when
	 * evaluation throws. With fromExp every AsonConstant is unwrapped to its value; otherwise only
	 * numeric constants are unwrapped, and only outside a write, so the writer still gets the
	 * constant itself.
	 */
	static final Object getJsonInternal(final Object json, final String path, final Object deflt, final boolean fromExp) throws InvalidJsonPathException {
		JsonPath parse = JsonPath.parse(path);
		Object object = null;
		pushThisStack(json);
		try {
			object = parse.get(json, true);
		} finally {
			popThisStack(json);
		}
		if (object == null) {
			return deflt;
		} else {
			if (fromExp && AsonConstant.class.isAssignableFrom(object.getClass())) {
				return ((AsonConstant) object).value();
			} else {
				if (AsonConstant.class.isAssignableFrom(object.getClass()) && Number.class.isAssignableFrom(((AsonConstant) object).value().getClass()) && !isToJson()) {
					return ((AsonConstant) object).value();
				} else {
					return object;
				}
			}
		}
	}

	/**
	 * One-character suffix added to the cache key, so lenient and strict parses of the same text
	 * are cached apart.
	 */
	static final String getDisc(final boolean lenient) {
		if (lenient) {
			return "1";
		} else {
			return "0";
		}
	}

	/**
	 * Digits, point and signs only; exponent letters are not included.
	 */
	static final boolean isNumChar(final char ch) {
		return (ch == '0' || ch == '1' || ch == '2' || ch == '3' || ch == '4' || ch == '5' || ch == '6' || ch == '7'
				|| ch == '8' || ch == '9' || ch == '.' || ch == '+' || ch == '-');
	}

	/**
	 * A padding of -1 means compact output with no indentation. With no current padding the result
	 * is a newline, when padding is above zero, followed by padding copies of PADDING; otherwise
	 * one more PADDING is added to the current string. Example with tabs: padding 2 and none
	 * current gives newline, tab, tab.
	 */
	static final String getPadding(final int padding, final String paddingCurr) {
		if (padding == -1) {
			return VOID_STR;
		} else if (NullCheck.isNullOrEmpty(paddingCurr)) {
			StringBuilder sb = new StringBuilder();
			if (padding > 0) {
				sb.append(EOL_CHT);
			}
			for (int i = 0; i < padding; i++) {
				sb.append(PADDING);
			}
			return sb.toString();
		}
		return paddingCurr + PADDING;
	}

	static final char getQuote(final boolean useDoubleQuote) {
		if (useDoubleQuote) {
			return DOUBLE_QUOTE;
		} else {
			return SINGLE_QUOTE;
		}
	}

	/**
	 * Parses json and returns the built object, storing it in the cache under text plus getDisc
	 * when JSON_CACHE is on and setting it as root of the tokenizer's reftemp.
	 */
	static final Object internalJsonNative(final CharSequence json, final char jsonQuote, final boolean lenient,
			final Numeric nprecision, final Fraction fprecision) {
		JsonTokenizer parseToRanges = tokenize(json, jsonQuote, lenient, nprecision, fprecision);
		if (parseToRanges == null) {
			return null;
		} else {
			Object object = parseToRanges.get();
			if (Ason.JSON_CACHE && json != null) {
				Ason.cacheJsonMap.put(json.toString() + getDisc(lenient), object);
			}
			// A tokenizer that got no reference from tokenize gets a new JsonRef around the
			// object; otherwise the existing one is pointed at it.
			if (parseToRanges.reftemp == null) {
				parseToRanges.reftemp = new JsonRef(object);
			} else {
				parseToRanges.reftemp.root = object;
			}
			return object;
		}
	}

	/**
	 * Writes a scalar at once; for containers and other objects it only pushes runners onto
	 * exeStack, which toJsonInternal runs later. Null is written as "null", with padding in front
	 * unless innerObj is set, which map values use after the colon. A main object is the current
	 * element for the span of this call.
	 */
	static final void toJson(final Object obj, final Writer buf, final DateFormat dateFormat,
			final boolean useDoubleQuote, final int padding, final boolean innerObj,
			final Deque<JsonConverterRunner> exeStack, String paddingCurr, final boolean isMainObj) throws IOException {
		final char quote = getQuote(useDoubleQuote);
		paddingCurr = getPadding(padding, paddingCurr);
		if (obj == null) {
			if (innerObj) {
				buf.append(NULL_CONSTANT_VALUE);
			} else {
				buf.append(paddingCurr).append(NULL_CONSTANT_VALUE);
			}
		} else {
			if(isMainObj) {
				pushThisStack(obj);
			}
			try {
				int paddingPlusOne = padding + 1;
				String paddingCurrPlusOne = getPadding(paddingPlusOne, paddingCurr);
				// Compact mode keeps -1 for children and reuses the current, empty, padding.
				if (padding == -1) {
					paddingPlusOne = -1;
					paddingCurrPlusOne = paddingCurr;
				}
				if (Collection.class.isAssignableFrom(obj.getClass())) {
					toJsonArray(((Collection<?>) obj).toArray(), buf, dateFormat, useDoubleQuote, innerObj, exeStack, paddingCurr, paddingPlusOne, paddingCurrPlusOne, isMainObj);
				} else if (Map.class.isAssignableFrom(obj.getClass())) {
					toJsonMap((Map<?, ?>) obj, buf, dateFormat, useDoubleQuote, padding, innerObj, exeStack, quote, paddingCurr, paddingPlusOne, paddingCurrPlusOne, isMainObj);
				} else if (obj.getClass().isArray()) { // array check
					toJsonArray(obj, buf, dateFormat, useDoubleQuote, innerObj, exeStack, paddingCurr, paddingPlusOne, paddingCurrPlusOne, isMainObj);
				} else {
					// Numbers, text, dates and enums are written now; any other object becomes a
					// deferred runner in toJsonPojo.
					toJsonPrimitive(obj, buf, dateFormat, useDoubleQuote, innerObj, exeStack, quote, paddingPlusOne, paddingCurrPlusOne, isMainObj);
				}
			}finally {
				if(isMainObj) {
					popThisStack(obj);
				}
			}
		}
	}

	/**
	 * Handles both arrays and collections (as toArray), using reflection so primitive arrays work
	 * too. The single runner it pushes, once run, pushes the closing bracket, the items in reverse
	 * and the opening bracket; since the deque pops last-in first-out, they come out as "[", items
	 * in order, "]". A comma is pushed just below every item but the last, so three items give
	 * "[a,b,c]".
	 */
	static final void toJsonArray(final Object obj, final Writer buf, final DateFormat dateFormat,
			final boolean useDoubleQuote, final boolean innerObj, final Deque<JsonConverterRunner> exeStack,
			final String paddingCurr, final int paddingPlusOne, final String paddingCurrPlusOne, final boolean isMainObj) {
		final int len = Array.getLength(obj);
		final String paddingCurrPlusOneF = paddingCurrPlusOne;
		final int paddingPlusOneF = paddingPlusOne;
		exeStack.push(new JsonConverterRunner() {
			@Override
			public void run() {
				toJsonEndObj(buf, exeStack, paddingCurr, paddingPlusOneF, CLOSE_BLOCK_BRKT);
				for (int i = len - 1; i >= 0; i--) {
					toJsonArrayItem(buf, dateFormat, useDoubleQuote, innerObj, exeStack, paddingCurr, paddingCurrPlusOneF, paddingPlusOneF, i != len - 1, Array.get(obj, i), isMainObj);
				}
				toJsonStartObj(buf, innerObj, exeStack, paddingCurr, OPEN_BLOCK_BRKT);
			}
		});
	}

	/**
	 * Pushes an optional comma and then the item runner above it. Runners the item pushes while
	 * running land on top of that comma, so nested content is written in full before the comma and
	 * the next sibling.
	 */
	static final void toJsonArrayItem(final Writer buf, final DateFormat dateFormat,
			final boolean useDoubleQuote, final boolean innerObj, final Deque<JsonConverterRunner> exeStack,
			final String paddingCurr, final String paddingCurrPlusOneF, final int paddingPlusOneF, boolean f,
			final Object o, final boolean isMainObj) {
		toJsonComma(buf, exeStack, f);
		exeStack.push(new JsonConverterRunner() {
			@Override
			public void run() throws IOException {
				buf.append(paddingCurrPlusOneF);
				toJson(o, buf, dateFormat, useDoubleQuote, paddingPlusOneF, innerObj, exeStack, paddingCurr, isMainObj);
			}
		});
	}

	/**
	 * Pushes a comma runner only when f is true.
	 */
	static final void toJsonComma(final Writer buf, final Deque<JsonConverterRunner> exeStack, final boolean f) {
		if (f) {
			exeStack.push(new JsonConverterRunner() {
				@Override
				public void run() throws IOException {
					buf.append(CMA_CHT);
				}
			});
		}
	}

	/**
	 * Writes the value's text without quotes, with padding first unless innerObj is set.
	 */
	static final void toJsonConstant(final Object obj, final Writer buf, final boolean innerObj,
			final String paddingCurrPlusOne) throws IOException {
		if (innerObj) {
			buf.append(obj.toString());
		} else {
			buf.append(paddingCurrPlusOne).append(obj.toString());
		}
	}

	/**
	 * Writes the date through dateFormat, or Date.toString when there is none, escaped and quoted.
	 */
	static final void toJsonDate(final Date obj, final Writer buf, final DateFormat dateFormat,
			final boolean innerObj, final char quote, final String paddingCurrPlusOne) throws IOException {
		if (innerObj) {
			if (dateFormat == null) {
				buf.append(quote).append(escape(obj.toString(), quote)).append(quote);
			} else {
				buf.append(quote).append(escape(dateFormat.format(obj), quote)).append(quote);
			}
		} else {
			if (dateFormat == null) {
				buf.append(paddingCurrPlusOne).append(quote).append(escape(obj.toString(), quote)).append(quote);
			} else {
				buf.append(paddingCurrPlusOne).append(quote).append(escape(dateFormat.format(obj), quote)).append(quote);
			}
		}
	}

	/**
	 * With paddingF of 0 a newline is written before the closing bracket; otherwise the padding
	 * string, which getPadding starts with a newline when it is not empty, precedes it.
	 */
	static final void toJsonEndObj(final Writer buf, final Deque<JsonConverterRunner> exeStack,
			final String paddingCurr, final int paddingF, final char brk) {
		exeStack.push(new JsonConverterRunner() {
			@Override
			public void run() throws IOException {
				if (paddingF == 0) {
					buf.append(EOL_CHT).append(paddingCurr).append(brk);
				} else {
					buf.append(paddingCurr).append(brk);
				}
			}
		});
	}

	/**
	 * Writes into a StringWriter and returns the text.
	 */
	static final String toJsonInternal(final Object obj, final DateFormat dateFormat, final boolean useDoubleQuote,
			final int padding, final boolean innerObj, final boolean isMainObj) {
		StringWriter buf = new StringWriter();
		toJsonInternal(obj, dateFormat, useDoubleQuote, padding, innerObj, buf, isMainObj);
		return buf.toString();
	}

	/**
	 * The lock marks this thread as writing, and the root stack holds obj for the whole write. The
	 * loop runs runners until the deque is empty, and since runners push more runners, the whole
	 * object graph is written here. An IOException from the writer becomes an
	 * IllegalStateException, and the finally block pops the root even on failure.
	 */
	static final void toJsonInternal(final Object obj, final DateFormat dateFormat, final boolean useDoubleQuote,
			final int padding, final boolean innerObj, final Writer buf, final boolean isMainObj) {
		try(ALock l = TOJSONLOCK.open()) {
			pushRootStack(obj);
			final Deque<JsonConverterRunner> exeStack = Utils.newDeque();
			toJson(obj, buf, dateFormat, useDoubleQuote, padding, innerObj, exeStack, null, isMainObj);
			while (!exeStack.isEmpty()) {
				exeStack.pop().run();
			}
		} catch(IOException e) {
			throw new IllegalStateException(e);
		} finally {
			popRootStack(obj);
		}
	}

	/**
	 * Writes a map with the same scheme as toJsonArray, but pushes directly rather than through an
	 * outer runner. Entries are copied into a list so they can be pushed from last to first, which
	 * writes them in the map's own iteration order with commas between.
	 */
	static final void toJsonMap(final Map<?, ?> obj, final Writer buf, final DateFormat dateFormat,
			final boolean useDoubleQuote, final int padding, final boolean innerObj,
			final Deque<JsonConverterRunner> exeStack, final char quote, final String paddingCurr,
			final int paddingPlusOne, final String paddingCurrPlusOne, final boolean isMainObj) {
		final int paddingPlusOneF = paddingPlusOne;
		final String paddingCurrPlusOneF = paddingCurrPlusOne;
		final char quoteF = quote;
		final int paddingF = padding;
		toJsonEndObj(buf, exeStack, paddingCurr, paddingF, CLOSE_CHAIN_BRKT);
		Set<?> entrySet = obj.entrySet();
		List<Object> l = Utils.newArrList(entrySet.size());
		for (Object o : entrySet) {
			l.add(o);
		}
		int len = l.size();
		for (int i = len - 1; i >= 0; i--) {
			@SuppressWarnings("unchecked")
			final Map.Entry<?, ?> e = (Map.Entry<?, ?>) l.get(i);
			toJsonMapEntry(buf, dateFormat, useDoubleQuote, exeStack, paddingCurr, paddingCurrPlusOneF, paddingPlusOneF, quoteF, i != len - 1, e, e.getValue(), isMainObj);
		}
		toJsonStartObj(buf, innerObj, exeStack, paddingCurr, OPEN_CHAIN_BRKT);
	}

	/**
	 * The key is written quoted and escaped, a null key as quoted "null", and the value is written
	 * with innerObj true so no padding comes between the colon and the value.
	 */
	static final void toJsonMapEntry(final Writer buf, final DateFormat dateFormat, final boolean useDoubleQuote,
			final Deque<JsonConverterRunner> exeStack, final String paddingCurr, final String paddingCurrPlusOneF,
			final int paddingPlusOneF, final char quoteF, boolean f, final Map.Entry<?, ?> e, final Object value, final boolean isMainObj) {
		toJsonComma(buf, exeStack, f);
		exeStack.push(new JsonConverterRunner() {
			@Override
			public void run() throws IOException {
				if (e.getKey() == null) {
					buf.append(paddingCurrPlusOneF).append(quoteF).append(NULL_CONSTANT_VALUE).append(quoteF).append(SEP_CHT);
				} else {
					buf.append(paddingCurrPlusOneF).append(quoteF).append(escape(e.getKey().toString(), quoteF)).append(quoteF).append(SEP_CHT);
				}
				toJson(value, buf, dateFormat, useDoubleQuote, paddingPlusOneF, true, exeStack, paddingCurr, isMainObj);
			}
		});
	}

	/**
	 * Deferred so the object's values are read only when the runner is reached;
	 * Utils.getReflectionValues turns the object into a map that is written like any other map.
	 * Reflection failures become IOException, which toJsonInternal rethrows as
	 * IllegalStateException.
	 */
	static final void toJsonPojo(final Object obj, final Writer buf, final DateFormat dateFormat,
			final boolean useDoubleQuote, final boolean innerObj, final Deque<JsonConverterRunner> exeStack,
			final char quote, final int paddingPlusOne, final String paddingCurrPlusOne, final boolean isMainObj) {
		exeStack.push(new JsonConverterRunner() {
			@Override
			public void run() throws IOException {
				try {
					toJsonMap(Utils.getReflectionValues(obj), buf, dateFormat, useDoubleQuote, paddingPlusOne, innerObj, exeStack, quote, paddingCurrPlusOne, paddingPlusOne, paddingCurrPlusOne, isMainObj);
				} catch (IllegalAccessException | InvocationTargetException e) {
					throw new IOException(e);
				}
			}
		});
	}

	/**
	 * Checked in order: Number, Boolean and AsonConstant are written as unquoted text; enums,
	 * CharSequence and Character as quoted escaped text; dates through toJsonDate; anything else
	 * as a POJO.
	 */
	static final void toJsonPrimitive(final Object obj, final Writer buf, final DateFormat dateFormat,
			final boolean useDoubleQuote, final boolean innerObj, final Deque<JsonConverterRunner> exeStack,
			final char quote, final int paddingPlusOne, final String paddingCurrPlusOne, final boolean isMainObj)
					throws IOException {
		if (Number.class.isAssignableFrom(obj.getClass()) || Boolean.class.isAssignableFrom(obj.getClass())
				|| AsonConstant.class.isAssignableFrom(obj.getClass())) {
			toJsonConstant(obj, buf, innerObj, paddingCurrPlusOne);
		} else if (Enum.class.isAssignableFrom(obj.getClass())) {
			toJsonText(obj, buf, innerObj, quote, paddingCurrPlusOne);
		} else if (CharSequence.class.isAssignableFrom(obj.getClass())
				|| Character.class.isAssignableFrom(obj.getClass())) {
			toJsonText(obj, buf, innerObj, quote, paddingCurrPlusOne);
		} else if (Date.class.isAssignableFrom(obj.getClass())) {
			toJsonDate((Date) obj, buf, dateFormat, innerObj, quote, paddingCurrPlusOne);
		} else {
			toJsonPojo(obj, buf, dateFormat, useDoubleQuote, innerObj, exeStack, quote,
					paddingPlusOne, paddingCurrPlusOne, isMainObj);
		}
	}

	/**
	 * Writes the opening bracket, with the current padding in front unless innerObj is set.
	 */
	static final void toJsonStartObj(final Writer buf, boolean innerObj,
			final Deque<JsonConverterRunner> exeStack, final String paddingCurr, final char brk) {
		exeStack.push(new JsonConverterRunner() {
			@Override
			public void run() throws IOException {
				if (innerObj) {
					buf.append(brk);
				} else {
					buf.append(paddingCurr).append(brk);
				}
			}
		});
	}

	/**
	 * Quotes and escapes the value's text, with padding in front unless innerObj is set.
	 */
	static final void toJsonText(final Object obj, final Writer buf, final boolean innerObj, final char quote,
			final String paddingCurrPlusOne) throws IOException {
		if (innerObj) {
			buf.append(quote).append(escape(obj.toString(), quote)).append(quote);
		} else {
			buf.append(paddingCurrPlusOne).append(quote).append(escape(obj.toString(), quote)).append(quote);
		}
	}

	/**
	 * Escapes the quote, the backslash and control characters of a text written inside quotes,
	 * as the tokenizer reads them back.
	 */
	static final String escape(final String text, final char quote) {
		final StringBuilder b = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			if (c == quote || c == ESC_CHT) {
				b.append(ESC_CHT).append(c);
			} else if (c == '\n') {
				b.append("\\n");
			} else if (c == '\r') {
				b.append("\\r");
			} else if (c == '\t') {
				b.append("\\t");
			} else if (c < ' ') {
				// Other control characters below space are written as a backslash, u and four
				// lowercase hex digits, so character 1 becomes u0001 after the backslash; the
				// other quote kind is written unchanged.
				b.append(String.format("\\u%04x", (int) c));
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}
	
	/**
	 * Uses the default precisions START_NUMERIC and START_FRACTION.
	 */
	static final JsonTokenizer tokenize(final CharSequence json, final char jsonQuote, final boolean lenient) {
		return tokenize(json, jsonQuote, lenient, START_NUMERIC, START_FRACTION);
	}
	
	/**
	 * A null or empty input gives an empty value tokenizer. Otherwise every character goes through
	 * the walker, and anything left on its stack at the end means an unclosed structure and throws
	 * JsonParseException. Without a root the walker's tokenizer is returned, with objClose
	 * finishing a bare value such as 42; with one, its object is popped from this thread's root
	 * stack and the root is returned. Either way the returned tokenizer gets the walker's
	 * reference as reftemp.
	 */
	static final JsonTokenizer tokenize(final CharSequence json, final char jsonQuote, final boolean lenient,
			final Numeric nprecision, final Fraction fprecision) {
		if (NullCheck.isNullOrEmpty(json)) {
			return new JsonTokenizer(JsonObjectType.VAL);  // in case json is null or empty
		}
		JsonWalker walker = new JsonWalker(jsonQuote, lenient, nprecision, fprecision);
		for (int i = 0; i < json.length(); i++) {
			walker.nextChar(json.charAt(i));
		}
		if (!NullCheck.isNullOrEmpty(walker.stack)) {
			throw new JsonParseException(json.toString());
		}
		if (walker.root == null && !NullCheck.isNullOrEmpty(json)) {
			walker.tokenizer.reftemp = walker.ref;
			if (walker.tokenizer.obj == null && walker.tokenizer.list == null && walker.tokenizer.map == null) {
				// incase json is some value
				walker.tokenizer.objClose(nprecision, fprecision);
			}
			return walker.tokenizer;
		} else {
			if (walker.root != null) {
				AsonUtils.popRootStack(walker.root.obj);
			}
			walker.root.reftemp = walker.ref;
			return walker.root;
		}
	}
}
