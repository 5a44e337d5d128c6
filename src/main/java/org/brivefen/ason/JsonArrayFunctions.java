/*
 * Applies a named function to an array of JSON values: sorting, top or bottom and first or last
 * slices, median, average and sum over a map key. The constructor resolves the name once, ignoring
 * case, into a FunctionInterpreter kept in fi, and func forwards to it, so each instance is bound
 * to one operation. call strips the name and parentheses from the path text, splits the arguments
 * on commas, and passes them with the array, the path node and this instance to
 * FunctionType.setRef.
 */
package org.brivefen.ason;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.brivefen.utils.NullCheck;
import org.brivefen.utils.Utils;

final class JsonArrayFunctions {
	/**
	 * Kept in its given case: contains matches it case-sensitively, while interpreter selection
	 * lowercases it.
	 */
	final String functionName;
	final FunctionType fType;
	final FunctionInterpreter fi;
	
	JsonArrayFunctions(String functionName) {
		this(functionName,FunctionType.BOTH);
	}
	
	JsonArrayFunctions(String functionName,FunctionType fType) {
		this.functionName = functionName;
		this.fType = fType;
		this.fi = getFunctionInterpreter(functionName);
	}
	
	FunctionInterpreter getFunctionInterpreter(final String functionName) {
		// Lowercasing makes "TOP" and "top" pick the same operation, and fall-through lets aliases
		// share a case, e.g. "highest" and "max" both reach top. An unrecognised name gets an
		// interpreter that returns null for any input.
		switch (functionName.toLowerCase()) {
		case "rsrt": 
			return new FunctionInterpreter() {
				public Object func(final Object[] arr, final String token,final int limit, final String delimiter) {
					return revsort(arr,token);
				}
			};
		case "sort": return new FunctionInterpreter() {
			public Object func(final Object[] arr, final String token,final int limit, final String delimiter) {
				return sort(arr,token);
			}
		};
		case "top": 
		case "highest":
		case "max": return new FunctionInterpreter() {
				public Object func(final Object[] arr, final String token,final int limit, final String delimiter) {
					return top(arr,token,limit);
				}
			};
		case "bottom": 
		case "lowest": 
		case "min": return new FunctionInterpreter() {
			public Object func(final Object[] arr, final String token,final int limit, final String delimiter) {
				return bottom(arr,token,limit);
			}
		};
		case "first": return new FunctionInterpreter() {
			public Object func(final Object[] arr, final String token,final int limit, final String delimiter) {
				return first(arr,limit);
			}
		};
		case "last": return new FunctionInterpreter() {
			public Object func(final Object[] arr, final String token,final int limit, final String delimiter) {
				return last(arr,limit);
			}
		};		
		case "mean": return new FunctionInterpreter() {
			public Object func(final Object[] arr, final String token,final int limit, final String delimiter) {
				return mean(arr,token);
			}
		};
		case "avg": return new FunctionInterpreter() {
			public Object func(final Object[] arr, final String token,final int limit, final String delimiter) {
				return average(arr,token);
			}
		};
		case "sum": return new FunctionInterpreter() {
			public Object func(final Object[] arr, final String token,final int limit, final String delimiter) {
				return sum(arr,token,delimiter);
			}
		};
		default: return new FunctionInterpreter() {
			public Object func(final Object[] arr, final String token,final int limit, final String delimiter) {
				return null;
			}
		};
		}
	}
	
	boolean call(final String substring,final Object[] arr,final JsonPath path) throws InvalidJsonPathException {
		// Example: with functionName "top" and substring "top(price, 3)", both replacements leave
		// "price, 3", which is trimmed and split on commas into the arguments. Always returns
		// true; failures surface as InvalidJsonPathException from setRef.
		fType.setRef(arr, path, AsonUtils.splitStr(Utils.replaceAll(Utils.replaceAll(substring, functionName+"(", ""), ")", "").trim(), ","), this);
		return true;
	}
	
	boolean contains(final JsonPath path) {
        // metadata comes from the parser's bc text, which leaves out quoted characters, so a name
        // that appears only inside quotes is not found.
        return path.metadata.indexOf(functionName+"(") != -1;
	}
	
	Object func(final Object[] arr, final String token,final int limit, final String delimiter) {
		return fi.func(arr, token, limit, delimiter);
	}
	
	/**
	 * Every operation takes the same four arguments so one type covers them all; each
	 * implementation reads only what it needs, e.g. first ignores token and delimiter.
	 */
	interface FunctionInterpreter {
		Object func(final Object[] arr, final String token,final int limit, final String delimiter);
	}
	
	/**
	 * Median of the numeric values under token; non-maps, missing keys and unparsable values are
	 * skipped. An odd count returns the middle element as stored; an even count returns the mean
	 * of the two middle values as a double, e.g. 2,4,6,8 gives 5.0; no value gives null.
	 */
	static Object mean(final Object[] arr, final String token) {
		List<Number> list = Utils.newArrList();
		// Only map elements contribute, and only when token maps to a non-null value.
		for(Object o : arr) {
			if (Map.class.isAssignableFrom(o.getClass())) {
				Object object = ((Map) o).get(token);
				if (object != null) {
					if (Number.class.isAssignableFrom(object.getClass())) 
						list.add((Number)object);
					else {
						try {
							// Values that are not Numbers are parsed through START_FRACTION; those
							// that fail to parse are dropped instead of failing the whole median.
							list.add(AsonUtils.START_FRACTION.valueObj(object));
						}catch(NumberFormatException nfe) {
							//ignore
						}
					}
				}
			}
		}

		// Comparing doubleValue lets mixed Number types such as Integer and Double be ordered
		// together.
		Collections.sort(list, 
				 new Comparator<Number>() {
					  public int compare(Number a, Number b) {
					    return Double.compare(a.doubleValue(), b.doubleValue());
					  }
				      }
				);
		final int size = list.size();
		final int m = size / 2;
		// No usable value has no median.
		if(size == 0)
			return null;
		// Size 4 gives m 2, so indices 1 and 2 are averaged; size 3 gives m 1, the single middle
		// index.
		if(size % 2 == 0) 
            return (list.get(m).doubleValue() + list.get(m -1).doubleValue()) / 2;
        else
            return list.get(m);
	}
	
	/**
	 * Unlike mean, strings go through Double.parseDouble. With no usable value count stays 0, and
	 * 0.0 divided by 0 yields NaN, not null.
	 */
	static Object average(final Object[] arr, final String token) {
		double sum = 0d;
		int count = 0;
		for(Object o : arr) {
			if (Map.class.isAssignableFrom(o.getClass())) {
				Object object = ((Map) o).get(token);
				if (object != null) {
					if (Number.class.isAssignableFrom(object.getClass())) {
						count++;
						sum += ((Number)object).doubleValue();
					}else {
						try {
							sum += Double.parseDouble(object.toString());
							count++;
						}catch(NumberFormatException nfe) {
							//ignore
						}
					}
				}
			}
		}

		return  sum/count;
	}
	
	/**
	 * Once any value is a Number the result is a double: 2, "3" and "x" give 5.0, with "x" dropped
	 * by the parse. If none is a Number, all values are joined in order, separated by delimiter
	 * when it is non-empty, e.g. "a" and "b" with "," give "a,b".
	 */
	static Object sum(final Object[] arr, final String token, final String delimiter) {
		boolean isNum = false;
		List<Object> list = Utils.newArrList();
		for(Object o : arr) {
			if (Map.class.isAssignableFrom(o.getClass())) {
				Object object = ((Map) o).get(token);
				if (object != null) {
					if (Number.class.isAssignableFrom(object.getClass())) {
						list.add((Number)object);
						if (!isNum)
							isNum = true;
					}
					else {
						try {
							list.add(object);
						}catch(NumberFormatException nfe) {
							//ignore
						}
					}
				}
			}
		}
		if (isNum) {
			double sum = 0d;
			for(Object o : list) {
				if (Number.class.isAssignableFrom(o.getClass())) sum +=  ((Number) o).doubleValue();
				else {
					try {
						sum += Double.parseDouble(o.toString());
					}catch(NumberFormatException nfe) {
						//ignore
					}
				}
			}
			return sum;
		}else {
			StringBuilder s = new StringBuilder();
			for(Object o : list) {
				if (s.length() > 0 && !NullCheck.isNullOrEmpty(delimiter)) s.append(delimiter);
				s.append(o);
			}
			return s.toString();
		}
	}
	
	static Object[] first(final Object[] arr, final int limit) {
		// Copies at most limit elements from the front; a limit above the length copies the whole
		// array.
		int s = Math.min(limit, arr.length);
		Object[] rarr = new Object[s];
		for(int i=0;i<s;i++) rarr[i] = arr[i];
		return rarr;
	}

	static Object[] last(final Object[] arr, final int limit) {
		int s = Math.min(limit, arr.length);
		Object[] rarr = new Object[s];
		// Fills from the back so order is kept: for [a,b,c,d] and limit 2, i=1 puts d at index 1
		// and i=2 puts c at index 0, giving [c,d].
		for(int i=1;i<=s;i++){
			rarr[s-i] = arr[arr.length - i ];
		}
		return rarr;
	}
	
	static Object[] bottom(final Object[] arr, final String token, final int limit) {
		// Takes the tail of the same order whose head top takes, so both depend on the ordering
		// from Ason.sortDesc.
		return last(sort(arr,token),limit);
	}
	
	static Object[] top(final Object[] arr, final String token, final int limit) {
		return first(sort(arr,token),limit);
	}
	
	static Object[] sort(final Object[] arr, final String token) {
		// Ordering on token is delegated to Ason.sortDesc, and the result comes back as a new
		// Object[] from toArray.
		List<Object> list = Utils.newArrList(arr);
		Ason.sortDesc(list, token);
		return list.toArray();
	}
	
	/**
	 * Counterpart for "rsrt", ordering with Ason.sortAsc instead.
	 */
	static Object[] revsort(final Object[] arr, final String token) {
		List<Object> list = Utils.newArrList(arr);
		Ason.sortAsc(list, token);
		return list.toArray();
	}

}
