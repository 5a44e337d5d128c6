/*
 * Evaluates one segment of a JSON path over a tree of maps, arrays and collections, writing the
 * segment's result into path.ref. setIntr classifies a segment's token into one of the constants
 * and stores it in path.intr; that constant's set then reads the previous segment's result
 * (path.prev.ref), or the root for a leading segment. Because each step reads path.prev.ref,
 * segments must be evaluated in chain order from the head. List results are normalised through
 * AsonUtils.convert, and Ason.JSON_UNMOD and Ason.ASON_CUSTOM_FNS are shared settings read by
 * several constants.
 */
package org.brivefen.ason;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.brivefen.utils.NullCheck;
import org.brivefen.utils.Utils;

enum JPathInterpreter {

	/**
	 * Applies the custom function that setIntr stored in path.acf to the token and the previous
	 * result.
	 */
	CUSTOMFNS {
		@Override
		void set(Object root, JsonPath path) throws InvalidJsonPathException {
			// With no previous segment or a null previous result, path.ref keeps whatever value it
			// already had.
			if (path.prev != null) {
				if (path.prev.ref != null) {
					path.ref = path.acf.apply(path.token, path.prev.ref);
				}
			}
		}
	},

	/**
	 * Builds objects holding only selected keys, optionally renamed with "->", from an object,
	 * from each element of an array, or by wrapping a scalar.
	 */
	TRANSFORM {

		void set(Object root, JsonPath path) throws InvalidJsonPathException {

			if (path.prev == null) return;
			if (path.prev.ref == null) return;

			// An object is transformed directly; if the key list comes back null or empty the
			// result is null.
			if (Map.class.isAssignableFrom(path.prev.ref.getClass())) {
				String newFieldArr[] = transformKeys(path.token);
				if (!NullCheck.isNullOrEmpty(newFieldArr)) {
					path.ref = transform(path.prev.ref, newFieldArr);
				} else {
					path.ref = null;
				}
			} else {
				// For an array, each element is transformed and elements that produce an empty map
				// (none of the keys found) are dropped.
				Object[] prevArr = path.getPrevArr();
				if (prevArr != null) {
					Collection<Object> newList = Utils.newArrList();
					String newFieldArr[] = transformKeys(path.token);
					if (!NullCheck.isNullOrEmpty(newFieldArr)) {
						for (Object o : prevArr) {
							Map<String, Object> transformed = transform(o, newFieldArr);
							if (!NullCheck.isNullOrEmpty(transformed)) {
								newList.add(transformed);
							}
						}
					}
					path.ref = AsonUtils.convert(newList);
				} else {
					// A scalar can only be wrapped when exactly one key is given: inner text "v"
					// over 5 gives {v=5}. With any other key count path.ref is left unchanged.
					Map<String, Object> obj = Utils.newMap();
					String newFieldArr[] = transformKeys(path.token);
					if (newFieldArr != null && newFieldArr.length == 1) {
						obj.put(newFieldArr[0].toString(), path.prev.ref);
						if (Ason.JSON_UNMOD) {
							path.ref = Utils.unmodifiableMap(obj);
						} else {
							path.ref = obj;
						}
					}
				}
			}
		};

		// Drops the first and last character (the enclosing brackets) and splits the rest on
		// commas, so inner text "a,b->c" gives ["a", "b->c"].
		String[] transformKeys(final String tkn) throws InvalidJsonPathException {			
			return AsonUtils.splitStr(tkn.substring(1, tkn.length() - 1), ",");
		}

		// Keys are looked up with getJsonInternal on the source object, and null values are never
		// copied. For example, keys ["name", "age->years"] over {name=A, age=3} give {name=A,
		// years=3}.
		Map<String, Object> transform(final Object oldObj, final Object[] newFieldArr) throws InvalidJsonPathException {
			Map<String, Object> newObj = Utils.newMap();
			for (Object key : newFieldArr) {
				String keyStr[] = key.toString().split("->");
				if (keyStr.length == 1) {
					Object o = AsonUtils.getJsonInternal(oldObj, keyStr[0], null, false);
					if(o != null) newObj.put(keyStr[0], o);
				} else if (keyStr.length == 2) {
					Object o = AsonUtils.getJsonInternal(oldObj, keyStr[0], null, false);
					if(o != null) newObj.put(keyStr[1], o);
				}
			}
			if (Ason.JSON_UNMOD) {
				return Utils.unmodifiableMap(newObj);
			} else {
				return newObj;
			}
		}

	},

	/**
	 * Keeps the elements of the previous array for which the condition chain in path.cc returns
	 * true, preserving their order.
	 */
	CONDITION {

		void set(Object root, JsonPath path) throws InvalidJsonPathException {
			Object[] prevArr = path.getPrevArr();
			if (prevArr != null) {
				// path.cc must be non-null here whenever the previous result is an array, since
				// apply is called on it for every element.
				ConditionChain condition = path.cc;
				Collection<Object> list = Utils.newArrList();
				for (Object obj : prevArr) {
					if (condition.apply(obj)) {
						list.add(obj);
					}
				}
				path.ref = AsonUtils.convert(list);
			}
		}

	},

	/**
	 * Evaluates an index expression against the previous array and selects that single element.
	 */
	PARSEEXP {

		void set(Object root, JsonPath path) {
			Object[] prevArr = path.getPrevArr();
			if (prevArr != null) {
				String trim = path.token;
				String substring = trim.substring(1, trim.length() - 1);
				// After the outer brackets are removed, one more character is cut from each end
				// before parseExp. The resulting index is used without a bounds check, so it must
				// fall inside the array.
				path.ref = prevArr[AsonUtils.parseExp(substring.substring(1, substring.length() - 1), prevArr)];
			}
		}

	},

	/**
	 * Passes the bracket-stripped text, the previous array and the path to the function found by
	 * setIntr. That function is responsible for setting the result, since path.ref is not assigned
	 * here.
	 */
	FUNCTION {

		void set(Object root, JsonPath path) throws InvalidJsonPathException {
			Object[] prevArr = path.getPrevArr();
			if (prevArr != null) {
				String trim = path.token;
				String substring = trim.substring(1, trim.length() - 1);
				path.fc.call(substring, prevArr, path);
			}
		}

	},

	/**
	 * Selects an explicit list of positions, for example "[0,2]" over [a,b,c] gives [a,c].
	 */
	COMMARANGE {

		void set(Object root, JsonPath path) {
			Object[] prevArr = path.getPrevArr();
			if (prevArr != null) {
				String trim = path.token;
				String substring = trim.substring(1, trim.length() - 1);
				path.ref = commaSet(substring, prevArr);
			}
		}

		Object commaSet(final String substring, Object[] arr) {
			Collection<Object> set = Utils.newArrList();
			String[] split = substring.split(",");
			for (final String s : split) {
				// Each piece must be a plain integer within the array bounds; spaces or text make
				// parseInt throw. Repeated indexes add the element again.
				int idx = Integer.parseInt(s);
				set.add(arr[idx]);
			}
			return AsonUtils.convert(set);
		}

	},

	/**
	 * Slices the previous array by start, end and step, with the end exclusive.
	 */
	RANGE {

		void set(Object root, JsonPath path) {
			Object[] prevArr = path.getPrevArr();
			if (prevArr != null) {
				String trim = path.token;
				String substring = trim.substring(1, trim.length() - 1);
				path.ref = rangeSet(substring, prevArr);
			}
		}

		Object rangeSet(final String substring, Object[] arr) {
			int start = 0, end = 0, step = 1;
			String[] split = substring.split(":");
			// String.split drops trailing empty pieces, so ":" yields no pieces and selects every
			// element, while "2:" yields the single piece "2".
			if (split.length == 0) {
				end = arr.length;
			} else if (split.length == 3) {
				start = AsonUtils.parseExp(split[0], arr);
				end = AsonUtils.parseExp(split[1], arr);
				step = AsonUtils.parseExp(split[2], arr);
			} else if (split.length == 2) {
				if (NullCheck.isNullOrEmpty(split[0]) && !NullCheck.isNullOrEmpty(split[1])) {
					end = AsonUtils.parseExp(split[1], arr);
				} else if (!NullCheck.isNullOrEmpty(split[0]) && NullCheck.isNullOrEmpty(split[1])) {
					end = arr.length - 1;
					start = AsonUtils.parseExp(split[0], arr);
					if (start < 0) {
						start = end + start;
					}
				} else {
					start = AsonUtils.parseExp(split[0], arr);
					end = AsonUtils.parseExp(split[1], arr);
				}
			} else if (split.length == 1) {
				end = arr.length;
				start = AsonUtils.parseExp(split[0], arr);
				if (start < 0) {
					start = end + start;
				}
			}
			Collection<Object> set = Utils.newArrList();
			// Indexes come straight from parseExp, so start, end and step must describe positions
			// that exist in arr.
			for (int i = start; i < end; i += step) {
				set.add(arr[i]);
			}
			return AsonUtils.convert(set);
		}

	},

	/**
	 * Handles a single bracketed index: "*", a number, or a condition written inside chain
	 * brackets.
	 */
	LISTIDX {

		void set(Object root, JsonPath path) {
			Object[] prevArr = path.getPrevArr();
			if (prevArr != null) {
				String trim = path.token;
				String substring = trim.substring(1, trim.length() - 1);
				path.ref = indexSet(substring, prevArr);
			}
		}

		Object indexSet(final String substring, Object[] arr) {
			// "*" returns every element as a linked list.
			if ("*".equals(substring)) {
				return Utils.newLinkedList(arr);
			} else {
				try {
					int parseInt = Integer.parseInt(substring);
					// An index at or past the end yields null rather than an exception.
					if (parseInt >= arr.length) {
						return null;
					} else {
						return arr[parseInt];
					}
				} catch (final NumberFormatException e) {
					// Non-numeric text is only accepted when it contains both chain brackets, in
					// which case it is matched as a condition over the elements; anything else
					// rethrows the NumberFormatException.
					if (substring.indexOf(AsonUtils.OPEN_CHAIN_BRKT) != -1 && substring.indexOf(AsonUtils.CLOSE_CHAIN_BRKT) != -1) {
						return AsonUtils.mapMatchCondition(substring, arr);
					} else {
						throw e;
					}
				}
			}
		}

	},

	/**
	 * Selects elements of the previous array that satisfy the condition in the bracket-stripped
	 * token, via mapMatchCondition.
	 */
	MAPMATCH {

		void set(Object root, JsonPath path) {
			Object[] prevArr = path.getPrevArr();
			if (prevArr != null) {
				String trim = path.token;
				String substring = trim.substring(1, trim.length() - 1);
				path.ref = AsonUtils.mapMatchCondition(substring, prevArr);
			}
		}

	},

	/**
	 * The result is the raw token string with any quotes still on it, so 'abc' yields "'abc'" and
	 * a leading 42 yields the string "42".
	 */
	CONSTANT_VAL {

		void set(Object root, JsonPath path) {
			path.ref = path.token;
		}

	},

	/**
	 * Looks up a field by name, starting from the root when this is the head segment.
	 */
	TOKEN {

		@SuppressWarnings("unchecked")
		void set(final Object root, final JsonPath path) {
			Object ref2 = null;
			if (path.isHead()) {
				ref2 = root;
			} else {
				ref2 = path.prev.ref;
			}
			if (ref2 == null) return;

			// On an object the result is the value under the token, or null when the key is
			// absent.
			if (Map.class.isAssignableFrom(ref2.getClass())) {
				path.ref = AsonUtils.convert(((Map<?, ?>) ref2).get(path.token));
			} else {
				// Map(array) {[] [{}]}
				// List (array or list)
				Object[] prevArr = path.getPrevArr();
				if (prevArr != null) {
					Collection<Object> list = Utils.newArrList();
					// On an array, each element that is a map contributes its value for the token.
					// Collection and array values are flattened one level, so [{a=[1,2]}, {a=3},
					// 5] with token a gives [1,2,3].
					for (Object obj : prevArr) {
						if (Map.class.isAssignableFrom(obj.getClass())) {
							Map<String, Object> map = (Map<String, Object>) obj;
							Object e = map.get(path.token);
							if (e != null) {
								if (Collection.class.isAssignableFrom(e.getClass())) {
									list.addAll((Collection<Object>) e);
								} else if (e.getClass().isArray()) {
									list.addAll(Utils.newLinkedList((Object[]) e));
								} else {
									list.add(e);
								}
							}
						}
					}
					path.ref = AsonUtils.convert(list);
				}
			}
		}

	},

	/**
	 * Recursive descent: collects nested objects at any depth below the previous result, or below
	 * the root for a leading "..".
	 */
	ALLDECENDANTS {
		
		@SuppressWarnings("unchecked")
		void set(Object root, JsonPath path) {
			// A leading ".." searches from the root.
			final Object prevRef = path.prev == null ? root : path.prev.ref;
			if (prevRef == null) return;

			if (Map.class.isAssignableFrom(prevRef.getClass())) {
				// When the next segment is a plain token, its name is used as a filter so that
				// only objects that contain that key are returned for the next segment to read.
				if (path.next != null && path.next.isPureToken()) {
					path.ref = AsonUtils.convert(getDecendants((Map<String,Object>) prevRef, path.next.token));
				} else {
					path.ref = AsonUtils.convert(getDecendants((Map<String,Object>) prevRef, null));
				}
			} else {
				Object[] prevArr = path.getPrevArr();
				if (prevArr != null) {
					if (path.next != null && path.next.isPureToken()) {
						path.ref = AsonUtils.convert(getDecendants(prevArr, path.next.token));
					} else {
						path.ref = AsonUtils.convert(getDecendants(prevArr, null));
					}
				}
			}
			
		}

		@SuppressWarnings("unchecked")
		Object getDecendants(Map<String, Object> map, String filter) {
			if(filter != null) {
				Object value = map.get(filter);
				if(value != null) return map;
			}
			Set<Map.Entry<String, Object>> entrySet = map.entrySet();  
			Collection<Object> list = Utils.newArrList();
			for (Map.Entry<String, Object> e : entrySet) {				
				Object value = e.getValue();
				if(value == null) continue;
				if (Collection.class.isAssignableFrom(value.getClass())) {
					Object decendants = getDecendants((Collection<Object>) value, filter);
					if (Collection.class.isAssignableFrom(decendants.getClass())) {
						list.addAll((Collection<Object>) decendants);
					} else {
						list.add(decendants);
					}
				} else if (value.getClass().isArray()) {
					Object decendants = getDecendants((Object[]) value, filter);
					if (Collection.class.isAssignableFrom(decendants.getClass())) {
						list.addAll((Collection<Object>) decendants);
					} else {
						list.add(decendants);
					}
				} else if (Map.class.isAssignableFrom(value.getClass())) {
					Object decendants = getDecendants((Map<String, Object>) value, filter);
					if (Collection.class.isAssignableFrom(decendants.getClass())) {
						list.addAll((Collection<Object>) decendants);
					} else {
						list.add(decendants);
					}
				}
			}
			// Without a filter, a map whose children yield nothing is kept itself, so {a={b=1},
			// c={d={e=2}}} gives [{b=1}, {e=2}]; with filter e it gives [{e=2}].
			if(NullCheck.isNullOrEmpty(list) && filter == null ) list.add(map);
			return list;
		}

		// A collection is searched the same way as an array of its elements.
		Object getDecendants(Collection<Object> col, String filter) {
			return getDecendants(col.toArray(), filter);
		}

		@SuppressWarnings("unchecked")
		Object getDecendants(Object[] arr, String filter) {
			Collection<Object> list = Utils.newArrList();
			for (Object value : arr) {
				if(value == null) continue;
				if (Collection.class.isAssignableFrom(value.getClass())) {
					Object decendants = getDecendants((Collection<Object>) value, filter);
					if (Collection.class.isAssignableFrom(decendants.getClass())) {
						list.addAll((Collection<Object>) decendants);
					} else {
						return decendants;
					}
				} else if (value.getClass().isArray()) {
					Object decendants = getDecendants((Object[]) value, filter);
					if (Collection.class.isAssignableFrom(decendants.getClass())) {
						list.addAll((Collection<Object>) decendants);
					} else {
						return decendants;
					}
				} else if (Map.class.isAssignableFrom(value.getClass())) {
					Object decendants = getDecendants((Map<String, Object>) value, filter);
					if (Collection.class.isAssignableFrom(decendants.getClass())) {
						list.addAll((Collection<Object>) decendants);
					} else {
						list.add(decendants);
					}
				}
			}
			return list;
		}
	
	},

	/**
	 * Reports the kind of the previous result as text: "obj", "arr" or "val", or the string "null"
	 * when there is nothing before it.
	 */
	TYPE {
	
		void set(Object root, JsonPath path) {
			if (path.prev == null) {
				path.ref = "null";
				return;
			} else if (path.prev.ref == null) {
				path.ref = "null";
				return;
			}
	
			if (Map.class.isAssignableFrom(path.prev.ref.getClass())) {
				path.ref = JsonObjectType.OBJ.name().toLowerCase();
			} else {
				Object[] prevArr = path.getPrevArr();
				if (prevArr != null) {
					path.ref = JsonObjectType.ARR.name().toLowerCase();
				} else {
					path.ref = JsonObjectType.VAL.name().toLowerCase();
				}
			}
	
		}

	},

	/**
	 * Counts map entries, array elements, or otherwise the characters of the value's text, so 1234
	 * gives 4.
	 */
	SIZE {
	
		void set(Object root, JsonPath path) {
			if (path.prev == null || path.prev.ref == null) return;
	
			if (Map.class.isAssignableFrom(path.prev.ref.getClass())) {
				path.ref = ((Map<?, ?>) path.prev.ref).size();
			} else {
				Object[] prevArr = path.getPrevArr();
				if (prevArr != null) {
					path.ref = prevArr.length;
				} else {
					path.ref = path.prev.ref.toString().length();
				}
			}
		}

	},

	TOSTR {
	
		void set(Object root, JsonPath path) {
			if (path.prev == null || path.prev.ref == null) return;
			String str = path.prev.ref.toString();
			// Strips one pair of matching quotes: 'abc' gives abc. Shorter text than a pair is kept.
			if (str.length() > 1 && str.charAt(0) == '\'' && str.charAt(str.length() - 1) == '\'') {
				path.ref = str.substring(1, str.length() - 1);
			} else {
				// Double quotes are handled the same way, but only the outer kind is stripped:
				// "'x'" in double quotes yields 'x' with its single quotes kept.
				if (str.length() > 1 && str.charAt(0) == '"' && str.charAt(str.length() - 1) == '"') {
					path.ref = str.substring(1, str.length() - 1);
				} else {
					path.ref = str;
				}
			}
		}

	},

	/**
	 * Converts the previous result to a number via getNumber, first stripping one pair of matching
	 * quotes so that a quoted constant such as '12' becomes 12.
	 */
	TONUM {
	
		void set(Object root, JsonPath path) {
			if (path.prev == null || path.prev.ref == null) return;
			String str = path.prev.ref.toString();
			if (str.length() > 1 && str.charAt(0) == '\'' && str.charAt(str.length() - 1) == '\'') {
				path.ref = AsonUtils.getNumber(str.substring(1, str.length() - 1));
			} else {
				if (str.length() > 1 && str.charAt(0) == '"' && str.charAt(str.length() - 1) == '"') {
					path.ref = AsonUtils.getNumber(str.substring(1, str.length() - 1));
				} else {
					path.ref = AsonUtils.getNumber(path.prev.ref);
				}
			}
	
		}

	},

	/**
	 * Collects every non-null value of an object, flattening collection and array values one
	 * level; {a=[1,2], b=3} gives [1,2,3].
	 */
	ALLELEMENTS {
	
		@SuppressWarnings("unchecked")
		void set(Object root, JsonPath path) {
			if (path.prev == null || path.prev.ref == null) return;
	
			// Only objects are handled; for any other previous result path.ref is left unchanged.
			if (Map.class.isAssignableFrom(path.prev.ref.getClass())) {
				Set<Map.Entry<String, Object>> entrySet = ((Map<String, Object>) path.prev.ref).entrySet();
				Collection<Object> list = Utils.newArrList();
				for (Map.Entry<String, Object> e : entrySet) {
					Object value = e.getValue();
					if(value == null) continue;
					if (Collection.class.isAssignableFrom(value.getClass())) {
						list.addAll((Collection<Object>) value);
					} else if (value.getClass().isArray()) {
						list.addAll(Utils.newLinkedList((Object[]) value));
					} else {
						list.add(value);
					}
				}
				path.ref = AsonUtils.convert(list);
			}
		}

	},

	/**
	 * "this" at the start of a path, or right after "$" or "@", refers to getThisObj(); later in a
	 * path it passes the previous result through unchanged.
	 */
	THISELEMENTS {

		void set(Object root, JsonPath path) {
			if (path.prev == null || path.prev.ref == null) {
				path.ref = AsonUtils.getThisObj();
			} else {
				if (path.prev.intr == HEAD) {
					path.ref = AsonUtils.getThisObj();
				} else {
					path.ref = path.prev.ref;
				}
			}
		};

	},
	
	/**
	 * Uses the default set below.
	 */
	HEAD,
	
	/**
	 * Chosen for the exact token "[0]": an object passes through as itself, a non-empty array
	 * gives its first element, and anything else passes through unchanged.
	 */
	COPYPREV {
	
		void set(Object root, JsonPath path) {
			if (path.prev == null || path.prev.ref == null) return;
			if (Map.class.isAssignableFrom(path.prev.ref.getClass())) {
				path.ref = path.prev.ref;
			} else {
				Object[] prevArr = path.getPrevArr();
				if (!NullCheck.isNullOrEmpty(prevArr)) {
					path.ref = prevArr[0];
				} else {
					path.ref = path.prev.ref;
				}
			}
		}

	};

	void set(Object root, JsonPath path) throws InvalidJsonPathException {
		// && binds tighter than ||, so "@" always yields the root while "$" does so only at the
		// head or after a non-null result.
		if (( path.prev == null || path.prev.ref != null) && "$".equals(path.token) || "@".equals(path.token)) {
			path.ref = root;
		}
	};

	/**
	 * Check order decides ties: fixed names, then chain-bracketed tokens, then quoted constants,
	 * then bracketed selectors, then plain tokens. The token must be non-empty, because charAt(0)
	 * is read after the fixed names are tested.
	 */
	static void setIntr(final JsonPathParser parser, JsonPath path) throws InvalidJsonPathException{
		if ("$".equals(path.token) || "@".equals(path.token)) {
			path.intr = HEAD;
		} else if ("type()".equals(path.token)) {
			path.intr = TYPE;
		} else if ("toString()".equals(path.token)) {
			path.intr = TOSTR;
		} else if ("toNum()".equals(path.token)) {
			path.intr = TONUM;
		} else if ("size()".equals(path.token)) {
			path.intr = SIZE;
		} else if ("*".equals(path.token)) {
			path.intr = ALLELEMENTS;
		} else if ("this".equalsIgnoreCase(path.token)) {
			path.intr = THISELEMENTS;
		} else if (path.token.charAt(0) == AsonUtils.OPEN_CHAIN_BRKT && path.token.charAt(path.token.length() -1 ) == AsonUtils.CLOSE_CHAIN_BRKT) {
			path.intr = TRANSFORM;
		} else if (path.token.charAt(0) == '\'' && path.token.charAt(path.token.length() - 1) == '\'') {
			path.intr = CONSTANT_VAL;
		} else if (path.token.charAt(0) == '"' && path.token.charAt(path.token.length() - 1) == '"') {
			path.intr = CONSTANT_VAL;
		} else if (path.token.charAt(0) == AsonUtils.OPEN_BLOCK_BRKT && path.token.charAt(path.token.length() - 1) == AsonUtils.CLOSE_BLOCK_BRKT) {
			String trim = path.token;
			String substring = trim.substring(1, trim.length() - 1);
			// Inside square brackets, a chain-bracketed body is a map match; otherwise the first
			// registered custom function whose onFilter accepts the token wins.
			if (substring.charAt(0) == AsonUtils.OPEN_CHAIN_BRKT && substring.charAt(substring.length() - 1) == AsonUtils.CLOSE_CHAIN_BRKT) {
				path.intr = MAPMATCH;
			} else {
				for (AsonCustomFunction acf : Ason.ASON_CUSTOM_FNS) {
					if (acf.onFilter(path.token)) {
						path.acf = acf;
						path.intr = CUSTOMFNS;
						return;
					}
				}
				// The function, comma, range and index forms require path.isListOpr and otherwise
				// fail with the token as the message. "[0]" is exempt, so it also works on an
				// object.
				path.fc = AsonUtils.getFunction(path);
				if (path.fc != null) {
					if (!path.isListOpr) throw new InvalidJsonPathException(path.token);
					path.intr = FUNCTION;
				} else if ("[0]".equals(trim)) {
					path.intr = COPYPREV;
				} else {
					// These counters are read from the parser as a whole, not from this token: any
					// open count makes this CONDITION when the question-mark count is positive,
					// and PARSEEXP otherwise.
					if (parser.openC > 0) {
						if (parser.quesC > 0) {
							path.intr = CONDITION;
						} else {
							path.intr = PARSEEXP;
						}
					} else if (parser.commaC > 0) {
						if (!path.isListOpr) throw new InvalidJsonPathException(path.token);
						path.intr = COMMARANGE;
					} else if (trim.indexOf(":") != -1) {
						if (!path.isListOpr) throw new InvalidJsonPathException(path.token);
						path.intr = RANGE;
					} else {
						if (!path.isListOpr) throw new InvalidJsonPathException(path.token);
						path.intr = LISTIDX;
					}
				}
			}
		} else {
			// Plain tokens are offered to the custom functions first.
			for (AsonCustomFunction acf : Ason.ASON_CUSTOM_FNS) {
				if (acf.onFilter(path.token)) {
					path.acf = acf;
					path.intr = CUSTOMFNS;
					return;
				}
			}
			// Only the head segment may be a numeric literal; if getNumber rejects the text,
			// path.intr keeps the value it already had.
			if(AsonUtils.isNumChar(path.token.charAt(0)) && path == parser.head) {
				try {
					AsonUtils.getNumber(path.token);
					path.intr = CONSTANT_VAL;
				}catch (final NumberFormatException e) {
					// Do Nothing, Treat it as Token
				}
			}
		}
	}
}
