/*
 * Parses JSON text, readers and streams into maps, lists and values, converts them to requested
 * Java types, looks values up by dotted keys or JSON paths, and writes objects back out as JSON.
 * Settings are read once when the class loads: caching, immutable results, single returns, null as
 * zero, and custom path functions named by class. Text parsing goes through fromJsonNative, which
 * checks cacheJsonMap under the text plus a leniency discriminator before calling
 * AsonUtils.internalJsonNative. Writers delegate to AsonUtils.toJsonInternal, with padding -1 from
 * toJson and 0 from prettyJson.
 */
package org.brivefen.ason;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.brivefen.utils.ALock;
import org.brivefen.utils.AsonConstant;
import org.brivefen.utils.Env;
import org.brivefen.utils.Fraction;
import org.brivefen.utils.NullCheck;
import org.brivefen.utils.Numeric;
import org.brivefen.utils.Utils;

public final class Ason {
  /**
   * Keys are held weakly, so an entry can disappear once nothing else references its key string;
   * lookups use the json text followed by AsonUtils.getDisc(lenient).
   */
  static final Map<CharSequence, Object> cacheJsonMap = new WeakHashMap<>();
  /**
   * Each flag comes from Env.getEnv with a default; caching, immutability and single returns
   * default to true.
   */
  static boolean JSON_CACHE    = Boolean.parseBoolean(Env.getEnv("brivefen.json.cache", Boolean.TRUE.toString()));
  static boolean JSON_UNMOD    = Boolean.parseBoolean(Env.getEnv("brivefen.json.immutable", Boolean.TRUE.toString()));
  static boolean JSON_RETSINGLE= Boolean.parseBoolean(Env.getEnv("brivefen.json.retsingle", Boolean.TRUE.toString()));
  /**
   * With no value for brivefen.json.nullaszero this falls back to brivefen.nullaszero, then to
   * false.
   */
  static boolean JSON_NULLASZERO= Boolean.parseBoolean(Env.getEnv("brivefen.json.nullaszero", Env.getEnv("brivefen.nullaszero", "false")));
  static Collection<AsonCustomFunction> ASON_CUSTOM_FNS;
  static {
    // Caching is forced off when results are mutable, since one cached object would be shared by
    // every caller parsing the same text.
    if (JSON_CACHE && !JSON_UNMOD) {
      JSON_CACHE = false;
    }
    // Holds comma-separated class names; each is loaded with this class's loader and built with
    // its no-argument constructor, and classes that fail to load or do not implement
    // AsonCustomFunction are reported on stderr and skipped instead of failing class loading.
    String customs = Env.getEnv("ason.customfunctions", null);
    Collection<AsonCustomFunction> tf = Utils.newArrList();
    if (!NullCheck.isNullOrEmpty(customs)) {
      String[] split = customs.split(",");
      for (String s : split) {
        try {
          Class<?> loadClass = Ason.class.getClassLoader().loadClass(s);
          if (AsonCustomFunction.class.isAssignableFrom(loadClass)) {
            tf.add(((AsonCustomFunction) loadClass.newInstance()));
          } else {
            System.err.println("Unknown class {} configured as ason custom function "+ s);
          }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
          System.err.println("Unable to load class :: "+ s);
          System.err.println(Utils.stackTraceToString(e));
        }
      }
    }
    ASON_CUSTOM_FNS = Utils.unmodifiableCollection(tf);
  }

  public Object fromJsonNative(final CharSequence json, final char jsonQuote) {
    return fromJsonNative(json, jsonQuote, false);
  }
  
  /**
   * Uses the starting numeric and fraction precisions from AsonUtils.
   */
  public Object fromJsonNative(final CharSequence json, final char jsonQuote, final boolean lenient) {
    return fromJsonNative(json, jsonQuote, lenient, AsonUtils.START_NUMERIC, AsonUtils.START_FRACTION);
  }

  public Object fromJsonNative(final CharSequence json, final char jsonQuote, final boolean lenient, final Numeric nprecision, final Fraction fprecision) {
    // A cache miss parses afresh and the result is not stored here; with caching off, or for null
    // json, parsing goes straight to AsonUtils.
    if (JSON_CACHE && (json != null)) {
      Object object = cacheJsonMap.get(json.toString() + AsonUtils.getDisc(lenient));
      if (object == null) {
        return AsonUtils.internalJsonNative(json, jsonQuote, lenient, nprecision, fprecision);
      }
      return object;
    }
    return AsonUtils.internalJsonNative(json, jsonQuote, lenient, nprecision, fprecision);
  }

  public Object fromJson(String json) {
    return fromJsonNative(json, AsonUtils.DOUBLE_QUOTE);
  }

  /*** public APIs */
  public <T> T fromJson(final CharSequence json, final Class<T> type) {
    return fromJson(json, type, false);
  }

  public <T> T fromJson(final CharSequence json, final Class<T> type, final DateFormat dateFormat) {
    return fromJson(json, type, false, dateFormat);
  }

  public <T> T fromJson(final CharSequence json, final Class<T> type, final boolean lenient) {
    return fromJson(json, type, lenient, null);
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public <T> T fromJson(final CharSequence json, final Class<T> type, final boolean lenient, DateFormat dateFormat) {
    // Precisions are taken from the target type, so numbers are parsed at the precision that type
    // calls for.
    Object fromJsonNative = fromJsonNative(json, AsonUtils.DOUBLE_QUOTE, lenient, Utils.getNPrecision(type), Utils.getFPrecision(type));
    if (type == null) {
      return (T) fromJsonNative;
    }
    // Only a null input asked for as String gives the text "null"; text that parses to null gives
    // null.
    if (fromJsonNative == null) {
      if (String.class == type && json == null)
        return (T) "null";
      return null;
    }
    // Checks run in order; maps, the exact Collection interface and any List type return the
    // parsed object by cast, so a caller asking for a specific implementation receives whatever
    // the parser built.
    if (type.isAssignableFrom(fromJsonNative.getClass())) {
      return (T) fromJsonNative;
    }
    if (Map.class.isAssignableFrom(type)) {
      return (T) fromJsonNative;
    }
    if (type == Collection.class) {
      return (T) fromJsonNative;
    }
    if (List.class.isAssignableFrom(type)) {
      return (T) fromJsonNative;
    } 
    // The parsed value is taken as a list and copied into a set, so duplicates collapse; the set
    // is wrapped unmodifiable when JSON_UNMOD is on.
    if (Set.class.isAssignableFrom(type)) {
      if (JSON_UNMOD)
        return (T) Utils.unmodifiableSet(Utils.newSet((List)fromJsonNative));
      return (T) Utils.newSet((List)fromJsonNative);
    }
    if (Utils.isPrimitiveType(type)) {
      // Constants are unwrapped with value() before conversion.
      if (AsonConstant.class.isAssignableFrom(fromJsonNative.getClass())) {
        return AsonUtils.convertToPrimitiveType(type, ((AsonConstant) fromJsonNative).value());
      } else
        return AsonUtils.convertToPrimitiveType(type, fromJsonNative);
    }
    // Object arrays take the class of the first non-null element, so ["a", null, "b"] becomes a
    // String[3] of {"a", null, "b"}: the index still advances past nulls, keeping their slots
    // empty. An empty or all-null collection gives null, and a later element of another class
    // makes Array.set throw IllegalArgumentException.
    if (type.isArray() && Collection.class.isAssignableFrom(fromJsonNative.getClass())) { 
      if (Utils.isPrimitiveArray(type)) { 
        return (T) AsonUtils.convertTo(type, (Collection)fromJsonNative);
      } else {
        Collection<?> collection = (Collection)fromJsonNative;
        if (NullCheck.isNullOrEmpty(collection))
          return null;
        Class<?> itype = null;
        for (Object o : collection) {
          if (o != null) {
            itype = o.getClass();
            break;
          }
        }
        if (itype == null)
          return null;
        
        Object array = Array.newInstance(itype, collection.size());
        int i = 0;
        for (Object o : collection) {
          if (o != null) {
            Array.set(array, i++, o);
          } else {
            i++;
            continue;
          }
        }
        return (T) array;
      }
    }
    // Any other type is filled from the parsed map by reflection; reflective failures surface as
    // JsonParseException.
    try {
      return (T) Utils.setReflectionValues(type, (Map)fromJsonNative, false, dateFormat);
    } catch (ReflectiveOperationException e) {
      throw new JsonParseException(e);
    }
  }

  public Object fromJson(final Reader reader) throws IOException {
    return fromJson(reader, false);
  }

  public Object fromJson(final Reader reader, final boolean lenient) throws IOException {
    // Stream parsing skips the cache and always uses the default precisions, feeding the walker
    // one character at a time.
    JsonWalker helper = new JsonWalker(AsonUtils.DOUBLE_QUOTE, lenient, AsonUtils.START_NUMERIC, AsonUtils.START_FRACTION);
    int numCharsRead;
    while ((numCharsRead = reader.read()) != -1) {
      helper.nextChar((char) numCharsRead);
    }
    if (!NullCheck.isNullOrEmpty(helper.stack)) {
      throw new JsonParseException("Invalid json!");// unclosed structures remain on the stack
    }
    Object object = AsonUtils.getFromJson(helper);
    // The root is recorded on the walker's reference only once all input has been consumed.
    helper.ref.root = object;
    return object;
  }

  public Object fromJson(InputStream in) throws IOException {
    return fromJson(in, false);
  }

  public Object fromJson(InputStream in, final boolean lenient) throws IOException {
    // InputStreamReader decodes with the platform default charset here.
    return fromJson(new BufferedReader(new InputStreamReader(in)), lenient);
  }

  @SuppressWarnings("unchecked")
  public static Collection<Map<String, Object>> convertCol(final Object object) {
    if (object != null) {
      if (Map.class.isAssignableFrom(object.getClass())) {
        return convert((Map<String, Map<String, Object>>) object);
      } else if (Collection.class.isAssignableFrom(object.getClass())) {
        return (Collection<Map<String, Object>>) object;
      } else if (object.getClass().isArray()) {
        int len = Array.getLength(object);
        Collection<Map<String, Object>> list = Utils.newLinkedList();
        for (int i = 0; i < len; i++) {
          Map<String, Object> o = (Map<String, Object>) Array.get(object, i);
          list.add(o);
        }
        if (JSON_UNMOD)
          return Utils.unmodifiableCollection(list);
        return list;
      }
    }
    return null;
  }
  
  public static <T> Collection<T> convert(final Map<String, T> map) {
    if (map != null) {
      // Values keep the map's iteration order and keys are dropped.
      Collection<T> arr = Utils.newLinkedList();
      Set<Map.Entry<String, T>> entrySet = map.entrySet();
      for (Map.Entry<String, T> e : entrySet) {
        arr.add(e.getValue());
      }
      if (JSON_UNMOD)
        return Collections.unmodifiableCollection(arr);
      return arr;
    }
    return null;

  }

  @SuppressWarnings({ "unchecked" })
  public static Object get(Map<String, Object> json, String token, Object deflt) {
    if (!NullCheck.isNullOrEmpty(token)) {
      String[] split = AsonUtils.split(token, ".");
      Map<String, Object> obj = json;

      for (int i = 0; i < split.length; i++) {
        if (obj == null)
          return deflt;
        Object object = obj.get(split[i]);
        if (object == null)
          return deflt;
        if (i == split.length - 1)
          return object;
        try {
          obj = (Map<String, Object>) object;
        } catch (Exception e) {
          return deflt;
        }
      }
      return deflt;
    }
    return deflt;
  }

  public static Object setJson(final Object json, final String path, final Object deflt, final boolean overwrite) throws InvalidJsonPathException {
    // The path is evaluated without creating anything; reset runs on both branches after its tail
    // has been used.
    JsonPath parse = JsonPath.parse(path);
    Object object = parse.get(json, false);
    if (object == null) {
      // A missing value is written at the path's tail and deflt is returned; an existing value is
      // returned, and replaced by deflt only when overwrite is true.
      AsonUtils.overwrite(parse.getTail(), deflt);
      parse.reset();
      return deflt;
    }
    if (overwrite)
      AsonUtils.overwrite(parse.getTail(), deflt);
    parse.reset();
    return object;
  }
  
  public static Object setJson(final Object json, final String path, final Object deflt) throws InvalidJsonPathException {
    return setJson(json, path, deflt, true);
  }

  public static Object getJson(final Object json, final String path, final Object deflt) throws InvalidJsonPathException {
    Object jsonInternal = AsonUtils.getJsonInternal(json, path, deflt, false);
    // After every lookup the list in ProxyAsonInvoker.tl, when present, is emptied so nothing in
    // it carries over to the next call.
    List<String> list = ProxyAsonInvoker.tl.get();
    if (list != null)
      list.clear();
    return jsonInternal;
  }

  public static String getStr(Map<String, Object> json, String token, String deflt) {
    return (String) get(json, token, deflt);
  }

  public static Date getDate(Map<String, Object> json, String token, Date deflt, DateFormat format) throws ParseException {
    // Null or empty text gives deflt; otherwise the text must parse with the given format or
    // ParseException is thrown.
    String source = (String) get(json, token, null);
    if (NullCheck.isNullOrEmpty(source))
      return deflt;
    return format.parse(source);
  }

  @SuppressWarnings("unchecked")
  public static Map<String, Object> getObj(final Map<String, Object> json, final String token, final Map<String, Object> deflt) {
    return (Map<String, Object>) get(json, token, deflt);
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static Collection<String> getArray(final Map<String, Object> json, final String token, final Collection<String> deflt) {
    Object object = get(json, token, null);
    Collection<String> arr = null;
    if (object == null)
      return deflt;
    // A map found at the key yields its values; an empty result falls back to deflt.
    if (Map.class.isAssignableFrom(object.getClass())) {
      arr = Ason.convert((Map) object);
    } else {
      arr = (Collection<String>) object;
    }

    if (NullCheck.isNullOrEmpty(arr))
      return deflt;
    return arr;
  }

  @SuppressWarnings("unchecked")
  public static Collection<Map<String, Object>> getList(final Map<String, Object> json, final String token,
      final Collection<Map<String, Object>> deflt) {
    Object object = get(json, token, null);
    if (object == null)
      return deflt;
    // Only an empty collection falls back to deflt; the map branch below returns its values even
    // when that list is empty.
    if (Collection.class.isAssignableFrom(object.getClass())) {
      Collection<Map<String, Object>> arr = (Collection<Map<String, Object>>) object;
      if (NullCheck.isNullOrEmpty(arr))
        return deflt;
      return arr;
    }
    if (Map.class.isAssignableFrom(object.getClass())) {
      Map<String, Object> map = (Map<String, Object>) object;
      Collection<Map<String, Object>> arr = Utils.newLinkedList();
      for (Map.Entry<String, Object> e : map.entrySet()) {
        arr.add((Map<String, Object>) e.getValue());
      }
      return arr;
    }
    return deflt;
  }

  /**
   * Non-numbers are parsed as double, so "12" gives 12.0; text that does not parse gives deflt.
   */
  public static Number getNumber(final Map<String, Object> json, final String token, final Number deflt) {
    Object object = get(json, token, deflt);
    if (object == null)
      return deflt;
    if (Number.class.isAssignableFrom(object.getClass())) {
      return (Number) object;
    }
    try {
      return Double.parseDouble(object.toString());
    } catch (NumberFormatException e) {
      return deflt;
    }
  }

  /**
   * Non-Boolean values go through Boolean.parseBoolean, which gives false for any text other than
   * "true" in any case, so "yes" yields false rather than deflt.
   */
  public static Boolean getBoolean(final Map<String, Object> json, final String token, final Boolean deflt) {
    Object object = get(json, token, deflt);
    if (object == null)
      return deflt;
    if (Boolean.class.isAssignableFrom(object.getClass())) {
      return (Boolean) object;
    }
    if (Boolean.TYPE == object.getClass())
      return (Boolean) object;
    try {
      return Boolean.parseBoolean(object.toString());
    } catch (Throwable e) {
      return deflt;
    }
  }

  /**
   * An environment value under the file's name is read as a filesystem path; otherwise the file is
   * opened as a class loader resource inside doPrivileged. Returns the parsed map, or null when
   * nothing is found or parsing fails.
   */
  public static Map<String, Object> loadProperties(final String file, final ClassLoader classLoader) {
    InputStream in = null;
    String instr = Env.getEnv(file, null);
    if (instr == null)
      in = AccessController.doPrivileged(new PrivilegedAction<InputStream>() {
        @Override
        public InputStream run() {
          return classLoader.getResourceAsStream(file);
        }
      });
    else
      try {
        in = Files.newInputStream(Paths.get(instr));
      } catch (IOException e) {
        e.printStackTrace();
      }
    if (null != in) {
      try {
        @SuppressWarnings("unchecked")
        Map<String, Object> fromJson = (Map<String, Object>) new Ason().fromJson(in);
        in.close();
        return fromJson;
      } catch (Exception e) {
        System.err.println(e.toString());
        return null;
      }
    }
    return null;

  }

  public static Map<String, Object> loadProperties(final String file) {
    // The context class loader is preferred, with the system loader when it is absent.
    ClassLoader tccl = Thread.currentThread().getContextClassLoader();
    if (tccl != null) {
      return loadProperties(file, tccl);
    } else {
      return loadProperties(file, ClassLoader.getSystemClassLoader());
    }
  }

  /* json
   * writers */
  public String toJson(final Object obj) {
    return toJson(obj, null, true);
  }

  public String toJson(final Object obj, final DateFormat dateFormat) {
    return toJson(obj, dateFormat, true);
  }
  
  public void toJson(final Object obj, final Writer buf) {
    toJson(obj, null, true, buf);
  }

  public String toJson(final Object obj, final DateFormat dateFormat, final boolean useDoubleQuote) {
    // Padding -1 with innerObj false; the final true passes through to toJsonInternal.
    return AsonUtils.toJsonInternal(obj, dateFormat, useDoubleQuote, -1, false, true);
  }
  
  public void toJson(final Object obj, final DateFormat dateFormat, final boolean useDoubleQuote, final Writer buf) {
    AsonUtils.toJsonInternal(obj, dateFormat, useDoubleQuote, -1, false, buf, true);
  }

  public String prettyJson(final Object obj, final boolean useDoubleQuote) {
    return prettyJson(obj, null, useDoubleQuote);
  }

  public void prettyJson(final Object obj, final boolean useDoubleQuote, final Writer buf) {
    prettyJson(obj, null, useDoubleQuote, buf);
  }

  public String prettyJson(final Object obj) {
    return prettyJson(obj, true);
  }
  
  public void prettyJson(final Object obj, final Writer buf) {
    prettyJson(obj, true, buf);
  }
  
  public String prettyJson(final Object obj, final DateFormat dateFormat, final boolean useDoubleQuote) {
    // Pretty output differs only in starting padding 0.
    return toJson(obj, dateFormat, useDoubleQuote, 0, false);
  }
  
  public void prettyJson(final Object obj, final DateFormat dateFormat, final boolean useDoubleQuote, final Writer buf) {
    toJson(obj, dateFormat, useDoubleQuote, 0, false, buf);
  }
  
  public String toJson(final Object obj, final DateFormat dateFormat, final boolean useDoubleQuote, final int padding, final boolean innerObj) {
    // This variant alone holds TOJSONLOCK around the call, released when the try block exits; the
    // Writer variants and the three-argument form do not lock.
    try (ALock l = AsonUtils.TOJSONLOCK.open()) {
      return AsonUtils.toJsonInternal(obj, dateFormat, useDoubleQuote, padding, innerObj, true);
    }
  }

  public void toJson(final Object obj, final DateFormat dateFormat, final boolean useDoubleQuote, final int padding, final boolean innerObj, final Writer buf) {
    AsonUtils.toJsonInternal(obj, dateFormat, useDoubleQuote, padding, innerObj, buf, true);
  }

  /********* helpers ***************/
  /**
   * Paths : $.store $.store.books $.store.books.[n] $.store.books.[n].author
   */
  public static Collection<String> getJPaths(final Object obj, final int levels) throws InvalidJsonPathException {
    return getJPaths(obj, "$", levels);
  }

  public static Collection<String> getJPaths(final Object obj) throws InvalidJsonPathException {
    return getJPaths(obj, "$", -1);
  }

  public static Collection<String> getJPaths(final Object obj, final String base) throws InvalidJsonPathException {
    return getJPaths(obj, base, -1);
  }

  public static Collection<String> getJPaths(final Object obj, final String base, final int levels) throws InvalidJsonPathException {
    // The base path is added first, then the value it resolves to is walked from level 1; levels
    // -1 removes the depth limit.
    Collection<String> paths = Utils.newLinkedList();
    paths.add(base);
    getJPaths(getJson(obj, base, null), paths, base, levels, 1);
    if (JSON_UNMOD)
      return Utils.unmodifiableCollection(paths);
    return paths;
  }

  @SuppressWarnings("unchecked")
  static void getJPaths(final Object obj, final Collection<String> paths, final String base, final int maxLevel, final int curLevel) {
    if (obj == null)
      return;
    if (Collection.class.isAssignableFrom(obj.getClass())) {
      if (maxLevel >= 0 && maxLevel + 1 == curLevel) {
        String e = base + "[*]";
        paths.add(e);
      } else {
        int i = 0;
        // The collection index counts null elements too, so in [null, x] the x is .[1], as
        // arrays below have it.
        for (Object o : (Collection<Object>) obj) {
          if (o != null) {
            String e = base + ".[" + (i) + "]";
            getJPaths(o, paths, e, maxLevel, curLevel + 1);
          }
          i++;
        }
      }
    } else if (Map.class.isAssignableFrom(obj.getClass())) {
      if (maxLevel >= 0 && maxLevel + 1 == curLevel) {
        paths.add(base);
      } else {
        Set<?> entrySet = ((Map<?, ?>) obj).entrySet();
        for (Object o : entrySet) {
          Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
          Object value = e.getValue();
          if (value != null) {
            if (e.getKey() == null) {
              paths.add(base + ".value('" + value + "')");
              continue;
            }
            String e2 = base + "." + e.getKey();
            getJPaths(value, paths, e2, maxLevel, curLevel + 1);
          }
        }
      }
    } else if (obj.getClass().isArray()) {
      if (maxLevel >= 0 && maxLevel + 1 == curLevel) {
        String e = base + "[*]";
        paths.add(e);
      } else {
        int len = Array.getLength(obj);
        for (int i = 0; i < len; i++) {
          Object o = Array.get(obj, i);
          if (o != null) {
            String e = base + ".[" + (i) + "]";
            getJPaths(o, paths, e, maxLevel, curLevel + 1);
          }
        }
      }
    } else
      paths.add(base);
  }

  /**
   * Sorted descending and then reversed, so ties end up in the reverse of their descending order.
   */
  public static void sortAsc(final List<Object> list, final String sortBy) {
    sortDesc(list, sortBy);
    Collections.reverse(list);
  }
  
  public static void sortDesc(final List<Object> list, final String sortBy) {
    Collections.sort(list, new Comparator<Object>() {
      @Override
      public int compare(Object o1, Object o2) {
        // A missing path gives Double.MIN_VALUE, the smallest positive double, so missing values
        // rank just above zero; a value that is not a number and does not parse ranks by its
        // hashCode.
        Object obj1 = 0;
        try {
          obj1 = Ason.getJson(o1, sortBy, Double.MIN_VALUE);
        } catch (InvalidJsonPathException e1) {
          e1.printStackTrace();
        }
        Object obj2 = 0;
        try {
          obj2 = Ason.getJson(o2, sortBy, Double.MIN_VALUE);
        } catch (InvalidJsonPathException e1) {
          e1.printStackTrace();
        }
        Number number1 = null;
        Number number2 = null;
        if (Number.class.isAssignableFrom(obj1.getClass())) {
          number1 = (Number) obj1;
        } else {
          try {
            number1 = Double.parseDouble(obj1.toString());
          } catch (NumberFormatException e) {
            number1 = obj1.hashCode();
          }
        }
        if (Number.class.isAssignableFrom(obj2.getClass())) {
          number2 = (Number) obj2;
        } else {
          try {
            number2 = Double.parseDouble(obj2.toString());
          } catch (NumberFormatException e) {
            number2 = obj2.hashCode();
          }
        }
        // The difference is scaled by 1000 and truncated, so values closer than 0.001 compare
        // equal, e.g. 2.0005 against 2.0 gives 0.5, which truncates to 0. A positive result puts
        // o2 first, giving descending order.
        double d = (number2.doubleValue() * 1000) - (number1.doubleValue() * 1000);
        return (int) (d);
      }
    });
  }

  
}
