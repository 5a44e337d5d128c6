/*
 * Static helpers used across the program: deep copies and read-only views of collections,
 * collection factories, number parsing, file archiving and reading, byte-source streams, AES text
 * encryption, executor lookup, and copying between objects and maps through getters and setters.
 * The factories and read-only helpers first try classes loaded by name at run time and fall back
 * to JDK collections when loading, lookup or construction fails. Each loaded class, constructor
 * and method is cached in a volatile static field, so the reflective lookup normally runs once.
 * Deep copies of nested collections and maps are driven by an explicit Deque of Runnable tasks,
 * not by Java recursion. Static fields are initialised in textual order, and several later
 * initialisers read earlier ones.
 */
package org.brivefen.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Queue;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.brivefen.utils.lock.NoLock;

public final class Utils {

	/**
	 * Class names are compared with getClass().getName(), which is an exact match, so a subclass
	 * of one of these types takes the plain JDK path.
	 */
	private static final String ORG_BRIVEFEN_LOG_LIGHTNINGLOGGER = "org.brivefen.log.LightningLogger";

	private static final String ORG_BRIVEFEN_NIOSERVER_SERVER = "org.brivefen.nioserver.Server";

	/**
	 * Looked up only on the stack class, and called on the instance with false rather than
	 * statically.
	 */
	private static final String SET_MUTABLE_METHOD_NAME = "setMutable";

	/**
	 * The collection classes are loaded by name with Utils' own class loader; none of them is
	 * referenced at compile time.
	 */
	private static final String ORG_BRIVEFEN_DATASTRUCTURE_DOUBLY_LINKED_STACK = "org.brivefen.datastructure.DoublyLinkedStack";
	private static final String ORG_BRIVEFEN_DATASTRUCTURE_DOUBLY_LINKED_SET = "org.brivefen.datastructure.DoublyLinkedSet";
	private static final String ORG_BRIVEFEN_DATASTRUCTURE_BTREE = "org.brivefen.datastructure.Btree";
	private static final String ORG_BRIVEFEN_DATASTRUCTURE_ARRAY_LIST = "org.brivefen.datastructure.ArrayList";
	private static final String ORG_BRIVEFEN_DATASTRUCTURE_DOUBLY_LINKED_LIST = "org.brivefen.datastructure.DoublyLinkedList";
	private static final String ORG_BRIVEFEN_DATASTRUCTURE_AMAP = "org.brivefen.datastructure.Amap";

	/**
	 * The first four hold static one-argument methods (unmodifiableMap, unmodifiableList,
	 * unmodifiableSet) that the matching getXClass fills while loading the class, and they are
	 * invoked with a null receiver. The stack method is filled lazily in unmodifiableCollection.
	 */
	private static volatile Method amapSetMutableMethod = null;
	private static volatile Method alistSetMutableMethod = null;
	private static volatile Method dlistSetMutableMethod = null;
	private static volatile Method asetSetMutableMethod = null;
	private static volatile Method astackSetMutableMethod = null;

	/**
	 * Shared argument array for every no-argument reflective call.
	 */
	private static final Object[] EMPTY_ARGS = new Object[0];
	/**
	 * Constructors are looked up on first use and then reused; two threads racing here at most
	 * repeat the lookup.
	 */
	private static volatile Constructor<?> emptyAmapCons = null;
	private static volatile Constructor<?> bolAmapCons = null;
	private static volatile Constructor<?> objAmapCons = null;
	private static volatile Constructor<?> lckAmapCons = null;

	private static volatile Constructor<?> emptyArrListCons = null;
	private static volatile Constructor<?> objArrListCons = null;
	private static volatile Constructor<?> intArrListCons = null;

	private static volatile Constructor<?> emptyLnkListCons = null;
	private static volatile Constructor<?> lckLnkListCons = null;
	private static volatile Constructor<?> lckBolLnkListCons = null;
	private static volatile Constructor<?> bolBtreeCons = null;

	private static volatile Constructor<?> emptyLnkSetCons = null;
	private static volatile Constructor<?> bolLnkSetCons = null;
	private static volatile Constructor<?> objLnkSetCons = null;

	/**
	 * Classes loaded once by the getXClass methods; each stays null when loading fails.
	 */
	private static volatile Class<?> loadedAmapClass = null;
	private static volatile Class<?> loadedLnkListClass = null;
	private static volatile Class<?> loadedArrListClass = null;
	private static volatile Class<?> loadedBtreeClass = null;
	private static volatile Class<?> loadedSetClass = null;
	private static volatile Class<?> loadedStackClass = null;
	private static volatile Class<?> loadedLoggerClass = null;

	/**
	 * Null means loading has not been tried, true means it succeeded and false means it failed; a
	 * false flag stops further attempts.
	 */
	private static volatile Boolean loadedAmapClassFlg = null;
	private static volatile Boolean loadedLnkListClassFlg = null;
	private static volatile Boolean loadedArrListClassFlg = null;
	private static volatile Boolean loadedBtreeClassFlg = null;
	private static volatile Boolean loadedSetClassFlg = null;
	private static volatile Boolean loadedStackClassFlg = null;
	private static volatile Boolean loadedLoggerClassFlg = null;

	public static final String FILESYS_SEPARATOR = FileSystems.getDefault().getSeparator();
	/**
	 * The layout Date.toString produces. setValue and DATE_PARSER fall back to it when no
	 * DateFormat is supplied.
	 */
	private static final String EEE_MMM_D_HH_MM_SS_Z_YYYY = "EEE MMM d HH:mm:ss z yyyy";

	/**
	 * On the first call the class is loaded and the flag set. Later calls take the else branch and
	 * return the cached class, which stays null after a failed load, so a failure is never
	 * retried.
	 */
	private static Class<?> getLLoggerClass() {
		if (loadedLoggerClassFlg == null && loadedLoggerClass == null) {
			try {
				loadedLoggerClass = Utils.class.getClassLoader().loadClass(ORG_BRIVEFEN_LOG_LIGHTNINGLOGGER);
				loadedLoggerClassFlg = true;
			} catch (ClassNotFoundException e) {
				loadedLoggerClassFlg = false;
				return null;
			}
		} else
			return loadedLoggerClass;
		return loadedLoggerClass;
	}

	/**
	 * The static unmodifiableMap(Map) method is fetched in the same try. A class without it counts
	 * as a failed load: the flag becomes false and this call returns null.
	 */
	private static Class<?> getAmapClass() {
		if (loadedAmapClassFlg == null && loadedAmapClass == null) {
			try {
				loadedAmapClass = Utils.class.getClassLoader().loadClass(ORG_BRIVEFEN_DATASTRUCTURE_AMAP);
				if (loadedAmapClass != null)
					amapSetMutableMethod = loadedAmapClass.getMethod("unmodifiableMap", Map.class);
				loadedAmapClassFlg = true;
			} catch (ClassNotFoundException | NoSuchMethodException e) {
				loadedAmapClassFlg = false;
				return null;
			}
		} else
			return loadedAmapClass;
		return loadedAmapClass;
	}

	/**
	 * Same load-once pattern. It also fills dlistSetMutableMethod with the static
	 * unmodifiableList(List).
	 */
	private static Class<?> getLnkListClass() {
		if (loadedLnkListClassFlg == null && loadedLnkListClass == null) {
			try {
				loadedLnkListClass = Utils.class.getClassLoader().loadClass(ORG_BRIVEFEN_DATASTRUCTURE_DOUBLY_LINKED_LIST);
				if (loadedLnkListClass != null)
					dlistSetMutableMethod = loadedLnkListClass.getMethod("unmodifiableList", List.class);
				loadedLnkListClassFlg = true;
			} catch (ClassNotFoundException | NoSuchMethodException e) {
				loadedLnkListClassFlg = false;
				return null;
			}
		} else
			return loadedLnkListClass;
		return loadedLnkListClass;
	}

	/**
	 * Same load-once pattern, with no method lookup.
	 */
	private static Class<?> getBTreeClass() {
		if (loadedBtreeClassFlg == null && loadedBtreeClass == null) {
			try {
				loadedBtreeClass = Utils.class.getClassLoader().loadClass(ORG_BRIVEFEN_DATASTRUCTURE_BTREE);
				loadedBtreeClassFlg = true;
			} catch (ClassNotFoundException e) {
				loadedBtreeClassFlg = false;
				return null;
			}
		} else
			return loadedBtreeClass;
		return loadedBtreeClass;
	}

	/**
	 * Same load-once pattern. It also fills alistSetMutableMethod with the static
	 * unmodifiableList(List).
	 */
	private static Class<?> getArrListClass() {
		if (loadedArrListClassFlg == null && loadedArrListClass == null) {
			try {
				loadedArrListClass = Utils.class.getClassLoader().loadClass(ORG_BRIVEFEN_DATASTRUCTURE_ARRAY_LIST);
				if (loadedArrListClass != null)
					alistSetMutableMethod = loadedArrListClass.getMethod("unmodifiableList", List.class);
				loadedArrListClassFlg = true;
			} catch (ClassNotFoundException | NoSuchMethodException e) {
				loadedArrListClassFlg = false;
				return null;
			}
		} else
			return loadedArrListClass;
		return loadedArrListClass;
	}

	/**
	 * Same load-once pattern. It also fills asetSetMutableMethod with the static
	 * unmodifiableSet(Set).
	 */
	private static Class<?> getSetClass() throws SecurityException {
		if (loadedSetClassFlg == null && loadedSetClass == null) {
			try {
				loadedSetClass = Utils.class.getClassLoader().loadClass(ORG_BRIVEFEN_DATASTRUCTURE_DOUBLY_LINKED_SET);
				if (loadedSetClass != null)
					asetSetMutableMethod = loadedSetClass.getMethod("unmodifiableSet", Set.class);
				loadedSetClassFlg = true;
			} catch (ClassNotFoundException | NoSuchMethodException e) {
				loadedSetClassFlg = false;
				return null;
			}
		} else
			return loadedSetClass;
		return loadedSetClass;
	}

	/**
	 * Same load-once pattern. The stack's setMutable method is looked up later, in
	 * unmodifiableCollection.
	 */
	private static Class<?> getStackClass() {
		if (loadedStackClassFlg == null && loadedStackClass == null) {
			try {
				loadedStackClass = Utils.class.getClassLoader().loadClass(ORG_BRIVEFEN_DATASTRUCTURE_DOUBLY_LINKED_STACK);
				loadedStackClassFlg = true;
			} catch (ClassNotFoundException e) {
				loadedStackClassFlg = false;
				return null;
			}
		} else
			return loadedStackClass;
		return loadedStackClass;
	}

	/**
	 * The caller's map is left untouched: a full deep copy is made first and only that copy is
	 * passed to UnmodifiableProxy.get.
	 */
	public static <K, V> Map<K, V> deepunmodifiableMap(final Map<K, V> map) {
		if (map == null)
			return map;
		return (Map<K, V>) UnmodifiableProxy.get(deepcloneMap(map));
	}

	/**
	 * The inner call returns an empty map and queues one task per entry. Each task can push more
	 * tasks for nested collections. The loop runs until the stack is empty, so nesting depth never
	 * grows the Java call stack. Example: {a=[1,2]} runs the task for a, which puts an empty list
	 * copy under a and pushes two tasks that later add 1 and then 2.
	 */
	public static <K, V> Map<K, V> deepcloneMap(final Map<K, V> map) {
		if (map == null)
			return map;
		final Deque<Runnable> stack = newDeque();
		Map<K, V> cm = deepcloneMap(map, stack);
		while (!stack.isEmpty()) {
			stack.pop().run();
		}
		return cm;
	}

	/**
	 * The copy is always whatever newMap returns, never the source's own class.
	 */
	static <K, V> Map<K, V> deepcloneMap(final Map<K, V> map, final Deque<Runnable> stack) {
		if (map == null)
			return map;
		final Map<K, V> c = Utils.<K, V>newMap();
		final Set<?> entrySet = map.entrySet();
		// The entries are copied into a list so they can be pushed in reverse. The first entry
		// then ends on top of the stack and is copied first, keeping the source's iteration order
		// in the copy's insertions.
		final List<Object> l = Utils.<Object>newArrList(entrySet.size());
		for (Object o : entrySet)
			l.add(o);
		final int len = l.size();
		for (int i = len - 1; i >= 0; i--) {
			final Map.Entry<?, ?> e = (Map.Entry<?, ?>) l.get(i);
			stack.push(new Runnable() {
				@Override
				public void run() {
					// Key and value are both deep-copied. A nested collection is put while still
					// empty and filled by tasks that run later.
					c.put((K) Utils.deepclone(e.getKey(), stack), (V) Utils.deepclone(e.getValue(), stack));
				}
			});
		}
		return c;
	}

	/**
	 * A non-empty map whose exact class is the loaded map type is switched in place and returned
	 * as the same instance. Any other map gets a Collections.unmodifiableMap view, whose changes
	 * still show through from the original. Null gives null.
	 */
	public static <K, V> Map<K, V> unmodifiableMap(final Map<K, V> map) {
		if (!NullCheck.isNullOrEmpty(map)) {
			if (map.getClass().getName().equals(ORG_BRIVEFEN_DATASTRUCTURE_AMAP))
				return innerUnmodifiableMap(map);
			else
				return Collections.unmodifiableMap(map);
		} else {
			if (map == null) {
				return null;
			} else
				return Collections.unmodifiableMap(map);
		}
	}

	/**
	 * Calls the static method with the map as its argument and returns that map. A missing method
	 * or any exception falls back to a JDK view, so callers cannot rely on getting the same
	 * instance back.
	 */
	static <K, V> Map<K, V> innerUnmodifiableMap(final Map<K, V> map) {
		try {
			initInnerUnmodifiableMap();
			if (amapSetMutableMethod != null) {
				amapSetMutableMethod.invoke(null, map);
				return map;
			} else
				return Collections.unmodifiableMap(map);
		} catch (Exception e) {
			return Collections.unmodifiableMap(map);
		}
	}

	/**
	 * Loading the class is what fills amapSetMutableMethod, so this does nothing once the method
	 * is cached.
	 */
	static void initInnerUnmodifiableMap() throws NoSuchMethodException {
		if (amapSetMutableMethod == null) {
			getAmapClass();
		}
	}

	/**
	 * Deep-copies first, then hands the copy to UnmodifiableProxy.get. Null gives null.
	 */
	public static <T> Collection<T> deepunmodifiableCollection(final Collection<T> col) {
		if (col == null)
			return null;
		return (Collection<T>) UnmodifiableProxy.get(deepcloneCollection(col));
	}

	/**
	 * Null and empty inputs are returned as they are, not copied. deepcloneList, by contrast,
	 * copies an empty list.
	 */
	public static <T> Collection<T> deepcloneCollection(final Collection<T> col) {
		if (NullCheck.isNullOrEmpty(col))
			return col;
		final Deque<Runnable> stack = newDeque();
		Collection<T> c = deepcloneCollection(col, stack);
		while (!stack.isEmpty()) {
			stack.pop().run();
		}
		return c;
	}

	/**
	 * Whatever the source type, the copy is a list from newArrList. The toArray snapshot fixes the
	 * elements before any task runs, and ii captures each index for its task.
	 */
	static <T> Collection<T> deepcloneCollection(final Collection<T> col, final Deque<Runnable> stack) {
		if (NullCheck.isNullOrEmpty(col))
			return col;
		final int len = col.size();
		final Collection<T> c = Utils.<T>newArrList(len);
		final Object[] array = col.toArray();
		for (int i = len - 1; i >= 0; i--) {
			final int ii = i;
			stack.push(new Runnable() {
				@Override
				public void run() {
					c.add((T) Utils.deepclone(array[ii], stack));
				}
			});
		}
		return c;
	}

	/**
	 * Dispatches on the exact class name. Three types are switched in place by their static
	 * method; the stack is switched by calling setMutable(false) on the instance. Every other
	 * case, a missing method or any failure returns a Collections.unmodifiableCollection view
	 * instead.
	 */
	public static <T> Collection<T> unmodifiableCollection(final Collection<T> col) {
		if (!NullCheck.isNullOrEmpty(col)) {
			if (col.getClass().getName().equals(ORG_BRIVEFEN_DATASTRUCTURE_ARRAY_LIST)) {
				try {
					// Loading the class is what fills alistSetMutableMethod. After a failed load
					// the field stays null and the JDK view is returned.
					if (alistSetMutableMethod == null)
						getArrListClass();

					if (alistSetMutableMethod != null) {
						alistSetMutableMethod.invoke(null, col);
						return col;
					}

					return Collections.unmodifiableCollection(col);
				} catch (Exception e) {
					return Collections.unmodifiableCollection(col);
				}
			} else {
				if (col.getClass().getName().equals(ORG_BRIVEFEN_DATASTRUCTURE_DOUBLY_LINKED_LIST)) {
					try {
						// Loading the linked-list class is what fills dlistSetMutableMethod.
						if (dlistSetMutableMethod == null)
							getLnkListClass();

						if (dlistSetMutableMethod != null) {
							dlistSetMutableMethod.invoke(null, col);
							return col;
						}

						return Collections.unmodifiableCollection(col);
					} catch (Exception e) {
						return Collections.unmodifiableCollection(col);
					}
				} else {
					if (col.getClass().getName().equals(ORG_BRIVEFEN_DATASTRUCTURE_DOUBLY_LINKED_SET)) {
						try {
							// Loads the set class, if not done yet, so that asetSetMutableMethod
							// can be filled.
							initUnmodifiableMM();

							if (asetSetMutableMethod != null) {
								asetSetMutableMethod.invoke(null, col);
								return col;
							}

							return Collections.unmodifiableCollection(col);
						} catch (Exception e) {
							return Collections.unmodifiableCollection(col);
						}
					} else {
						if (col.getClass().getName().equals(ORG_BRIVEFEN_DATASTRUCTURE_DOUBLY_LINKED_STACK)) {
							try {
								// Unlike the other three types, the stack's method takes a boolean
								// and is looked up here, not during class loading.
								if (astackSetMutableMethod == null) {
									Class<?> stackClass = getStackClass();
									if (stackClass != null)
										astackSetMutableMethod = stackClass
												.getMethod(SET_MUTABLE_METHOD_NAME, boolean.class);
								}

								if (astackSetMutableMethod != null) {
									astackSetMutableMethod.invoke(col, false);
									return col;
								}

								return Collections.unmodifiableCollection(col);
							} catch (Exception e) {
								return Collections.unmodifiableCollection(col);
							}
						} else
							return Collections.unmodifiableCollection(col);
					}
				}
			}
		} else {
			if (col == null)
				return null;
			else
				return Collections.unmodifiableCollection(col);
		}
	}

	/**
	 * Deep-copies through deepcloneList, then passes the copy to UnmodifiableProxy.get; the result
	 * is typed only as Collection.
	 */
	public static <T> Collection<T> deepunmodifiableList(final List<T> col) {
		if (col == null)
			return col;
		return (Collection<T>) UnmodifiableProxy.get(deepcloneList(col));
	}

	/**
	 * Only null passes through unchanged; an empty list still produces a new empty copy.
	 */
	public static <T> List<T> deepcloneList(final List<T> col) {
		if (col == null)
			return col;
		final Deque<Runnable> stack = newDeque();
		List<T> c = deepcloneList(col, stack);
		while (!stack.isEmpty()) {
			stack.pop().run();
		}
		return c;
	}

	/**
	 * Same task scheme as deepcloneCollection, with the copy taken from newArrList(len).
	 */
	static <T> List<T> deepcloneList(final List<T> col, final Deque<Runnable> stack) {
		if (col == null)
			return col;
		final int len = col.size();
		final List<T> c = Utils.<T>newArrList(len);
		final Object[] array = col.toArray();
		for (int i = len - 1; i >= 0; i--) {
			final int ii = i;
			stack.push(new Runnable() {
				@Override
				public void run() {
					c.add((T) Utils.deepclone(array[ii], stack));
				}
			});
		}
		return c;
	}

	/**
	 * Public entry point. Both fallback flags start false, so cloning, serialization and
	 * reflection may all be tried.
	 */
	public static <T> T deepclone(final T t) {
		final Deque<Runnable> stack = newDeque();
		T ct = deepclone(t, false, false, stack);
		while (!stack.isEmpty()) {
			stack.pop().run();
		}
		return ct;
	}

	/**
	 * Used by queued tasks so that nested values share the caller's stack.
	 */
	private static <T> T deepclone(final T t, final Deque<Runnable> stack) {
		return deepclone(t, false, false, stack);
	}

	/**
	 * The order of checks matters: List is tested before Set, and Set before Collection, so the
	 * most specific copier is chosen. Any CharSequence, Number, Boolean or Character is returned
	 * as the same instance. Every other object is tried by its own clone(), then by serialization,
	 * then by getters and setters. cf and sf mark strategies that have already failed, so each
	 * retry skips them.
	 */
	private static <T> T deepclone(final T t, final boolean cf, final boolean sf, final Deque<Runnable> stack) {
		if (t == null)
			return null;
		else if (List.class.isAssignableFrom(t.getClass()))
			return (T) deepcloneList((List) t, stack);
		else if (Set.class.isAssignableFrom(t.getClass()))
			return (T) deepcloneSet((Set) t, stack);
		else if (Collection.class.isAssignableFrom(t.getClass()))
			return (T) deepcloneCollection((Collection) t, stack);
		else if (Map.class.isAssignableFrom(t.getClass()))
			return (T) deepcloneMap((Map) t, stack);
		else if (CharSequence.class.isAssignableFrom(t.getClass()))
			return t;
		else if (Number.class.isAssignableFrom(t.getClass()))
			return t;
		else if (Boolean.class.isAssignableFrom(t.getClass()))
			return t;
		else if (Character.class.isAssignableFrom(t.getClass()))
			return t;
		else {
			// getDeclaredMethod finds only a clone declared by the object's own class. Example: a
			// Cloneable class that inherits clone throws NoSuchMethodException, so the call
			// repeats with cf true.
			if (!cf && Cloneable.class.isAssignableFrom(t.getClass())) {
				try {
					Class<? extends Object> objKlass = t.getClass();
					final Method cloneMethod = objKlass.getDeclaredMethod("clone");
					return (T) cloneMethod.invoke(t, EMPTY_ARGS);
				} catch (Exception e) {
					return deepclone(t, true, false, stack);
				}
			} else if (!sf && Serializable.class.isAssignableFrom(t.getClass())) {
				// Serialization copies the whole object graph directly and does not use the task
				// stack.
				return cloneBySerialization(t, stack);
			} else {
				try {
					// Getter values are read into a map and set on a new instance made by the
					// no-argument constructor. The values themselves are not copied, so nested
					// fields are shared with the source.
					return (T) setReflectionValues(t.getClass(), getReflectionValues(t), true);
				} catch (Exception e) {
					// When reflection fails, the source object itself is returned, so the result
					// may be the same instance.
					return t;
				}
			}
		}
	}

	/**
	 * The object is written to an in-memory byte array and read straight back. Any failure, such
	 * as a field that cannot be serialized, retries with both flags true, which goes directly to
	 * the getter and setter copy.
	 */
	static <T> T cloneBySerialization(final T t, final Deque<Runnable> stack) {
		try {
			try (final ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
				try (final ObjectOutputStream oos = new ObjectOutputStream(baos)) {
					oos.writeObject(t);
					try (final ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray())) {
						try (ObjectInputStream ois = new ObjectInputStream(bais)) {
							Object ret = ois.readObject();
							return (T) ret;
						}
					}
				}
			}
		} catch (Exception e) {
			return deepclone(t, true, true, stack);
		}
	}

	/**
	 * Same dispatch as unmodifiableCollection for the array and linked list types, but the
	 * fallback is Collections.unmodifiableList, so the result keeps List indexing.
	 */
	public static <T> List<T> unmodifiableList(final List<T> col) {
		if (!NullCheck.isNullOrEmpty(col)) {
			if (col.getClass().getName().equals(ORG_BRIVEFEN_DATASTRUCTURE_ARRAY_LIST)) {
				try {
					if (alistSetMutableMethod == null)
						getArrListClass();

					if (alistSetMutableMethod != null) {
						alistSetMutableMethod.invoke(null, col);
						return col;
					}

					return Collections.unmodifiableList(col);
				} catch (Exception e) {
					return Collections.unmodifiableList(col);
				}
			} else {
				if (col.getClass().getName().equals(ORG_BRIVEFEN_DATASTRUCTURE_DOUBLY_LINKED_LIST)) {
					try {
						if (dlistSetMutableMethod == null)
							getLnkListClass();

						if (dlistSetMutableMethod != null) {
							dlistSetMutableMethod.invoke(null, col);
							return col;
						}

						return Collections.unmodifiableList(col);
					} catch (Exception e) {
						return Collections.unmodifiableList(col);
					}
				} else
					return Collections.unmodifiableList(col);
			}
		} else {
			if (col == null)
				return null;
			else
				return Collections.unmodifiableList(col);
		}
	}

	/**
	 * Deep-copies through deepcloneSet, then hands the copy to UnmodifiableProxy.get.
	 */
	public static <T> Set<T> deepunmodifiableSet(final Set<T> col) {
		if (col == null)
			return col;
		return (Set<T>) UnmodifiableProxy.get(deepcloneSet(col));
	}

	/**
	 * Only null passes through unchanged; an empty set is copied.
	 */
	public static <T> Set<T> deepcloneSet(final Set<T> col) {
		if (col == null)
			return col;
		final Deque<Runnable> stack = newDeque();
		Set<T> c = deepcloneSet(col, stack);
		while (!stack.isEmpty()) {
			stack.pop().run();
		}
		return c;
	}

	/**
	 * The copy comes from newSet, whose JDK fallback is a LinkedHashSet that keeps insertion
	 * order. Elements whose copies are equal collapse into one entry.
	 */
	static <T> Set<T> deepcloneSet(final Set<T> col, final Deque<Runnable> stack) {
		if (col == null)
			return col;
		final int len = col.size();
		final Set<T> c = Utils.<T>newSet();
		final Object[] array = col.toArray();
		for (int i = len - 1; i >= 0; i--) {
			final int ii = i;
			stack.push(new Runnable() {
				@Override
				public void run() {
					c.add((T) Utils.deepclone(array[ii], stack));
				}
			});
		}
		return c;
	}

	/**
	 * Only the exact loaded set class is switched in place; every other set gets a
	 * Collections.unmodifiableSet view.
	 */
	public static <T> Set<T> unmodifiableSet(final Set<T> col) {
		if (!NullCheck.isNullOrEmpty(col)) {
			if (col.getClass().getName().equals(ORG_BRIVEFEN_DATASTRUCTURE_DOUBLY_LINKED_SET))
				return innerUnModifiableSet(col);
			else
				return Collections.unmodifiableSet(col);
		} else {
			if (col == null)
				return null;
			else
				return Collections.unmodifiableSet(col);
		}
	}

	/**
	 * Calls the static method on the set and returns the same instance. If the method is absent or
	 * fails, a JDK view is returned instead.
	 */
	static <T> Set<T> innerUnModifiableSet(final Set<T> col) {
		try {
			initUnmodifiableMM();

			if (asetSetMutableMethod != null) {
				asetSetMutableMethod.invoke(null, col);
				return col;
			}

			return Collections.unmodifiableSet(col);

		} catch (Exception e) {
			return Collections.unmodifiableSet(col);
		}
	}

	/**
	 * Loading the set class is what fills asetSetMutableMethod.
	 */
	static void initUnmodifiableMM() throws NoSuchMethodException {
		if (asetSetMutableMethod == null) {
			getSetClass();
		}
	}

	/**
	 * Replaces literal text, with no regular expressions. The next search starts after the
	 * inserted value, so a value that contains the key is not replaced again. Example:
	 * replaceAll("aXbX", "X", "XX") matches at 1 giving "aXXbX", resumes at 3, matches at 4 and
	 * returns "aXXbXX".
	 */
	public static String replaceAll(String txt, String key, String value) {
		if (key.equals(value))
			return txt;
		int index = txt.indexOf(key);
		while (index >= 0) {
			txt = txt.substring(0, index) + value + txt.substring(index + key.length(), txt.length());
			index = txt.indexOf(key, index + value.length());
		}
		return txt;
	}

	/**
	 * Splits on single spaces, upper-cases the first character of each word and lower-cases the
	 * rest, both in the default locale. A space is added after each piece until the output is as
	 * long as the input. Example: "ab " splits into "ab" and "", giving "Ab" then "Ab "; the empty
	 * piece adds nothing.
	 */
	public static String camelCase(final String txt) {
		if (NullCheck.isNullOrEmpty(txt))
			return txt;
		else {
			StringBuilder ret = new StringBuilder(txt.length());
			for (String word : split(txt, " ")) {
				if (!word.isEmpty()) {
					ret.append(word.substring(0, 1).toUpperCase());
					ret.append(word.substring(1).toLowerCase());
				}
				if (!(ret.length() == txt.length()))
					ret.append(" ");
			}
			return ret.toString();
		}
	}

	/**
	 * Splits on the literal pattern and keeps empty pieces, trailing ones included. Null or empty
	 * text gives null, not an empty array. Example: split("a,,b,", ",") returns "a", "", "b", "".
	 */
	public static String[] split(String txt, final String pattern) {
		if (NullCheck.isNullOrEmpty(txt))
			return null;
		int index = txt.indexOf(pattern);
		Collection<String> arr = new ArrayList<>();
		while (index >= 0) {
			arr.add(txt.substring(0, index));
			txt = txt.substring(index + pattern.length(), txt.length());
			index = txt.indexOf(pattern);
		}
		arr.add(txt);
		String[] retArr = new String[arr.size()];
		int i = 0;
		for (String s : arr)
			retArr[i++] = s;
		return retArr;
	}

	/**
	 * Nested collections and maps are printed through these two methods, and other values through
	 * their own toString, with no spaces. Example: {a=1,b=[x,y]}. The length check skips the comma
	 * before the first entry.
	 */
	public static <K, V> String toString(Map<K, V> map) {
		if (map == null)
			return "null";
		Set<Map.Entry<K, V>> entrySet = map.entrySet();
		StringBuilder buf = new StringBuilder("{");
		for (Map.Entry<K, V> e : entrySet) {
			final V value = e.getValue();
			if (buf.length() > 1)
				buf.append(",");

			if (value != null && Collection.class.isAssignableFrom(value.getClass()))
				buf.append(e.getKey()).append("=").append(toString((Collection) value));
			else if (value != null && Map.class.isAssignableFrom(value.getClass()))
				buf.append(e.getKey()).append("=").append(toString((Map) value));
			else
				buf.append(e.getKey()).append("=").append(value);
		}
		buf.append("}");
		return buf.toString();
	}

	/**
	 * Same format as the map version, in square brackets; a null collection prints as null.
	 */
	public static String toString(Collection<?> col) {
		if (col == null)
			return "null";
		StringBuilder buf = new StringBuilder("[");
		for (Object e : col) {
			final Object value = e;
			if (buf.length() > 1)
				buf.append(",");
			if (value != null && Collection.class.isAssignableFrom(value.getClass()))
				buf.append(toString((Collection) value));
			else if (value != null && Map.class.isAssignableFrom(value.getClass()))
				buf.append(toString((Map) value));
			else
				buf.append(value);
		}
		buf.append("]");
		return buf.toString();
	}

	/**
	 * Static fields are initialised in textual order, so lockType must stay below this field and
	 * globalLock below lockType. The check is case-insensitive; the default myjvm makes it false
	 * when the property is not set.
	 */
	public static final boolean isAndroid = Env.getEnv("java.vm.name", "myjvm").toLowerCase(Locale.getDefault())
			.contains("dalvik");

	/**
	 * The brivefen.lock setting is passed to LockTypes.get, with jv as the default when isAndroid
	 * is true and lf otherwise.
	 */
	private static final LockTypes lockType = LockTypes.get(Env.getEnv("brivefen.lock", isAndroid ? "jv" : "lf"));
	/**
	 * Tries sun.arch.data.model, then os.arch, then 64, and is true when the value contains 64.
	 * Example: amd64 gives true, 32 gives false.
	 */
	public static final boolean is64bit = Env.getEnv("sun.arch.data.model", Env.getEnv("os.arch", "64")).contains("64");

	/**
	 * A string rather than a boolean, because it serves as the default value for useAmap and
	 * useAcoll.
	 */
	public static final String useAds = Env.getEnv("brivefen.datastructure", "true");
	/**
	 * Both switches default to the single brivefen.datastructure setting when their own key is
	 * absent.
	 */
	public static final boolean useAmap = Boolean.parseBoolean(Env.getEnv("brivefen.amap", useAds));

	/**
	 * useAcoll governs the list, queue, set and B-tree factories; useAmap governs most map
	 * factories and newThreadLocal.
	 */
	public static final boolean useAcoll = Boolean.parseBoolean(Env.getEnv("brivefen.coll", useAds));
	/**
	 * Not final, so code in this package can change it after class initialisation.
	 */
	static boolean NULLASZERO = Boolean.parseBoolean(Env.getEnv("brivefen.nullaszero", "false"));

	/**
	 * Used in rwx form by archive and append when they create directories and files. A POSIX
	 * permission attribute is unsupported on file systems without POSIX permissions, so those
	 * creations throw there.
	 */
	public static final String DEFAULT_FILE_PERMISSIONS = Env.getEnv("brivefen.file.permission", "rwxr--r--");

	/**
	 * Read once at class initialisation. A brivefen.keygenerator.bits value that is not a number
	 * makes Integer.parseInt fail and the whole class fail to initialise.
	 */
	private static final String algo = Env.getEnv("brivefen.keygenerator", "AES");
	private static final String cipheralgo = Env.getEnv("brivefen.keygenerator.cipher", "AES/GCM/NoPadding");
	private static final int bits = Integer.parseInt(Env.getEnv("brivefen.keygenerator.bits", "128"));

	/**
	 * All three are set together by initCipher and used only while holding the Utils.class lock,
	 * since a Cipher object keeps per-operation state.
	 */
	private static javax.crypto.Cipher ecipher;
	private static javax.crypto.Cipher dcipher;
	private static SecretKey secretKey;
	/**
	 * Bytes of the IV that starts every encrypted text, and bits of its GCM tag.
	 */
	private static final int IV_LEN = 12, TAG_BITS = 128;

	/**
	 * Each global lock is created once here; later calls to getLock and getRentrantLock ask
	 * lockType again.
	 */
	private static final ALock globalLock = getLock();
	private static final ALock globalNoLock = new NoLock();
	private static final ALock globalRentrantLock = getRentrantLock();

	/**
	 * A two-thread temporary pool. ssexe and sexe start out pointing at it until server executors
	 * replace them.
	 */
	private static final ScheduledExecutorService tssexe = Executors.newScheduledThreadPool(2,
			new NioThreadFactory("Util-"));

	private static ScheduledExecutorService ssexe = tssexe;
	private static ExecutorService sexe = ssexe;

	/**
	 * Despite the names, these turn true once a lookup has been attempted, whatever the outcome,
	 * so each lookup runs at most once.
	 */
	private static volatile boolean sExeNotAvailable = false;
	private static volatile boolean ssExeNotAvailable = false;

	/**
	 * Prints the thread name and the full trace, with its causes, to standard error.
	 */
	static final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			System.err.println("Error on Thread :: " + t.getName());
			System.err.println(stackTraceToString(e));
		}
	};

	/**
	 * Picks the fraction path when the text contains a dot, and uses Numeric.s and Fraction.f as
	 * the precisions.
	 */
	public static Number getNum(final String value) {
		return getNum(value, value.indexOf('.') != -1, Numeric.s, Fraction.f);
	}

	public static Number getNum(final String value, final boolean dot) {
		return getNum(value, dot, Numeric.s, Fraction.f);
	}

	public static Number getFraction(final String value) {
		return getFraction(value, Fraction.f);
	}

	/**
	 * Checks run in order: a dot or an e or E goes to getFraction, so "1e3" is a fraction.
	 * Infinity, -Infinity, NaN and -NaN are matched case-insensitively and give a Float when
	 * fprecision is Fraction.f, otherwise a Double. Everything else is parsed as a BigInteger and
	 * handed to nprecision.value. The dot flag is trusted: passing false for "1.5" makes
	 * BigInteger throw NumberFormatException, and so does "+Infinity".
	 */
	public static Number getNum(final String value, final boolean dot, final Numeric nprecision,
			final Fraction fprecision) {
		if (dot)
			return getFraction(value, fprecision);
		else if (value.indexOf('e') != -1 || value.indexOf('E') != -1)
			return getFraction(value, fprecision);

		else if ("Infinity".equalsIgnoreCase(value)) {
			if (fprecision == Fraction.f)
				return Float.POSITIVE_INFINITY;
			else
				return Double.POSITIVE_INFINITY;
		} else if ("-Infinity".equalsIgnoreCase(value)) {
			if (fprecision == Fraction.f)
				return Float.NEGATIVE_INFINITY;
			else
				return Double.NEGATIVE_INFINITY;
		} else if ("NaN".equalsIgnoreCase(value) || "-NaN".equalsIgnoreCase(value)) {
			if (fprecision == Fraction.f)
				return Float.NaN;
			else
				return Double.NaN;
		} else
			return nprecision.value(new BigInteger(value));
	}

	/**
	 * Null or empty text gives the Integer 0. An f or F suffix gives a Float and a d or D suffix
	 * gives a Double, both ignoring fprecision. Example: "2.5f" gives Float 2.5, and "2.5" goes
	 * through BigDecimal to fprecision.value.
	 */
	public static Number getFraction(final String value, final Fraction fprecision) {
		if (NullCheck.isNullOrEmpty(value))
			return 0;
		else if (value.endsWith("f") || value.endsWith("F"))
			return Float.valueOf(value.substring(0, value.length() - 1));
		else if (value.endsWith("d") || value.endsWith("D"))
			return Double.valueOf(value.substring(0, value.length() - 1));
		else {
			return fprecision.value(new BigDecimal(value));
		}
	}

	public static Numeric getNPrecision(final Class<?> type) {
		return getNPrecision(type, false);
	}

	/**
	 * Returns the first constant, in declaration order, whose types contain the class. When none
	 * matches it returns null if retnull is set, otherwise Numeric.s.
	 */
	public static Numeric getNPrecision(final Class<?> type, final boolean retnull) {
		for (Numeric n : Numeric.values()) {
			if (n.types.contains(type))
				return n;
		}
		return retnull ? null : Numeric.s;
	}

	public static Fraction getFPrecision(final Class<?> type) {
		return getFPrecision(type, false);
	}

	/**
	 * Same search over Fraction, with Fraction.f as the fallback.
	 */
	public static Fraction getFPrecision(final Class<?> type, final boolean retnull) {
		for (Fraction n : Fraction.values()) {
			if (n.types.contains(type))
				return n;
		}
		return retnull ? null : Fraction.f;
	}

	/**
	 * Integer kinds are tried first, then fraction kinds, and Fraction.f covers any class that is
	 * in neither.
	 */
	public static Arithmetics getPrecision(final Class<?> type) {
		Arithmetics nPrecision = getNPrecision(type, true);
		if (nPrecision == null)
			nPrecision = getFPrecision(type, true);
		if (nPrecision == null)
			nPrecision = Fraction.f;
		return nPrecision;
	}

	/**
	 * With one operand null, the other decides; with both null, the result is Fraction.f. When
	 * both are integer kinds, the higher precedence wins, and a tie keeps eval1's. When either is
	 * a fraction, integer sides are first converted by typeCast, then precedence is compared the
	 * same way.
	 */
	public static Arithmetics getPrecision(final Object eval1, final Object eval2) {
		if (eval1 == null && eval2 != null)
			return getPrecision(eval2.getClass());
		else if (eval1 != null && eval2 == null)
			return getPrecision(eval1.getClass());
		else if (eval1 == null && eval2 == null)
			return Fraction.f;
		else {
			final Arithmetics one = getPrecision(eval1.getClass());
			final Arithmetics two = getPrecision(eval2.getClass());
			if (!one.isFraction() && !two.isFraction())
				return one.getPrecedence() < two.getPrecedence() ? two : one;
			else {
				final Arithmetics ret1 = one.isFraction() ? one : ((Numeric) one).typeCast();
				final Arithmetics ret2 = two.isFraction() ? two : ((Numeric) two).typeCast();
				return ret1.getPrecedence() < ret2.getPrecedence() ? ret2 : ret1;
			}
		}
	}

	/**
	 * A null or missing source only prints a message; nothing is thrown. Example: src
	 * /var/log/app.log with no archiveLoc and compress true archives to
	 * /var/log/archives/app.log.gz. Without compression the file is moved atomically, replacing
	 * any existing archive. ATOMIC_MOVE throws AtomicMoveNotSupportedException when the two paths
	 * are on different file stores.
	 */
	public static void archive(final String archiveLoc, final Path src, final boolean compress) throws IOException {
		if (src == null) {
			System.err.println("Unable to archive file null");
			return;
		} else if (!Files.exists(src, LinkOption.NOFOLLOW_LINKS)) {
			System.err.println("Unable to archive file " + src.toAbsolutePath());
			return;
		}

		Path archivPath = null;
		String comprExt = "";
		if (compress)
			comprExt = ".gz";
		// With no archive location, an archives folder is used next to the source, or relative to
		// the working directory when the path has no parent.
		if (NullCheck.isNullOrEmpty(archiveLoc)) {
			Path parent = src.getParent();
			if (parent != null)
				archivPath = parent.resolve("archives").resolve(src.getFileName() + comprExt);
			else
				archivPath = Paths.get("archives").resolve(src.getFileName() + comprExt);
		} else {
			archivPath = Paths.get(archiveLoc).resolve(src.getFileName() + comprExt);
		}

		// Missing parent directories are created with DEFAULT_FILE_PERMISSIONS.
		Path parent = archivPath.getParent();
		if (parent != null && Files.notExists(parent)) {
			Files.createDirectories(parent,
					PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString(DEFAULT_FILE_PERMISSIONS)));
		}

		// An existing archive is not appended to: TRUNCATE_EXISTING empties it and it is rewritten
		// from the start.
		if (compress) {
			if (!Files.exists(archivPath, LinkOption.NOFOLLOW_LINKS))
				Files.createFile(archivPath, PosixFilePermissions
						.asFileAttribute(PosixFilePermissions.fromString(DEFAULT_FILE_PERMISSIONS)));
			// The 64 KiB buffer is flipped for each write and cleared before the next read.
			final ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
			// The source is deleted only once the whole archive is written, so a failed copy keeps
			// it.
			try (ReadableByteChannel in = Channels.newChannel(
					Files.newInputStream(src, StandardOpenOption.READ));
					WritableByteChannel out = Channels.newChannel(
							new GZIPOutputStream(Files.newOutputStream(archivPath, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)))) {
				while (in.read(buffer) != -1) {
					buffer.flip();
					out.write(buffer);
					buffer.clear();
				}
			}
			Files.delete(src);
		} else
			Files.move(src, archivPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	/**
	 * An empty or null name only prints a message; otherwise the path version does the work.
	 */
	public static void archive(final String archiveLoc, final String srcName, final boolean compress)
			throws IOException {
		if (NullCheck.isNullOrEmpty(srcName)) {
			System.err.println("Unable to archive file null");
			return;
		} else {
			archive(archiveLoc, Paths.get(srcName), compress);
		}
	}

	/**
	 * Each write copies all remaining bytes of src into buf and returns how many were copied. When
	 * buf has less room, ByteBuffer.put throws BufferOverflowException.
	 */
	public static WritableByteChannel wrap(final ByteBuffer buf) {
		return new WritableByteChannel() {
			boolean isopen = true;

			@Override
			public boolean isOpen() {
				return isopen;
			}

			@Override
			public void close() throws IOException {
				isopen = false;
			}

			@Override
			public int write(ByteBuffer src) throws IOException {
				int position = buf.position();
				buf.put(src);
				return buf.position() - position;
			}
		};
	}

	/**
	 * Joins the pieces into one stream in list order. The pieces are copied into a queue, so the
	 * caller's list is not consumed. At the end of one piece its stream is closed and reading
	 * carries on with the next; -1 is returned only once the queue is empty. Only single-byte read
	 * is overridden, so the inherited bulk reads call it once per byte.
	 */
	public static InputStream wrap(final List<ByteData> datas) {
		final Queue<ByteData> in = newQueue(datas);
		return new InputStream() {

			InputStream ins = null;

			@Override
			public int read() throws IOException {
				if (ins == null) {
					if (in.isEmpty())
						return -1;
					else
						ins = wrap(in.poll());
				}
				int read = ins.read();
				if (read < 0) {
					ins.close();
					ins = null;
					// Each exhausted piece costs one nested call before the next piece is read.
					return read();
				} else
					return read;
			}

			@Override
			public void close() throws IOException {
				// Only the piece in use is closed; pieces not yet reached were never opened.
				super.close();
				if (ins != null)
					ins.close();
			}
		};
	}

	public static InputStream wrap(final ByteData data) {
		// Each ByteData type maps to its own stream; any other type gives null.
		switch (data.type) {
		case arr:
			return new InputStream() {
				// Reading starts at data.from. A to of zero or less reads to the end of the array;
				// otherwise to is exclusive. Example: from 2 and to 5 yield the bytes at 2, 3 and
				// 4.
				int i = Integer.valueOf((new Long(data.from)).intValue());

				@Override
				public int read() throws IOException {
					if (data.to <= 0) {
						// The & 0xFF maps a signed byte to 0 to 255, so only end of data returns
						// -1.
						if (i < data.data.length)
							return data.data[i++] & 0xFF;
					} else {
						if (i < data.to) {
							return data.data[i++] & 0xFF;
						}
					}
					return -1;
				}

				@Override
				public long skip(long n) throws IOException {
					int available = available();
					// Skips n when more than n bytes remain, otherwise jumps to to. Example: from
					// 2, to 5, skip(10) returns 3 and leaves the position at 5.
					if (available > n) {
						i += n;
						return n;
					}
					i = (int) data.to;
					return available;
				}

				@Override
				public int available() throws IOException {
					return (int) (data.to - i);
				}

				@Override
				public boolean markSupported() {
					return false;
				}
			};
		case file:
			try {
				// The file is opened and positioned at from before the wrapper exists. An
				// IOException here is rethrown as IllegalStateException.
				final FileInputStream fileInputStream = new FileInputStream(data.file.toFile());
				fileInputStream.skip(data.from);
				return new InputStream() {
					// i tracks the absolute file position so that reading stops before to; with to
					// at zero or below, reading goes to end of file.
					int i = Integer.valueOf((new Long(data.from)).intValue());

					@Override
					public int read() throws IOException {
						if (data.to <= 0) {
							return fileInputStream.read();
						} else {
							if (i < data.to) {
								i++;
								return fileInputStream.read();
							}
						}
						return -1;
					}

					@Override
					public void close() throws IOException {
						super.close();
						fileInputStream.close();
					}

					@Override
					public long skip(long n) throws IOException {
						int available = available();
						if (available > n) {
							i += n;
							fileInputStream.skip(n);
							return n;
						}
						// With to at zero there is no end to clamp against, so the skip is left
						// entirely to the file stream.
						if (data.to == 0) {
							i += n;
							return fileInputStream.skip(n);
						}
						i = (int) data.to;
						fileInputStream.skip(available);
						return available;
					}

					@Override
					public int available() throws IOException {
						if (data.to == 0)
							return fileInputStream.available();
						return (int) (data.to - i);
					}

					@Override
					public boolean markSupported() {
						return false;
					}
				};
			} catch (final IOException e) {
				throw new IllegalStateException(e);
			}
		case channel:
			return new InputStream() {
				// Each read pulls one byte through a one-element buffer; a negative count from the
				// channel becomes -1.
				final byte[] darr = new byte[1];

				@Override
				public int read() throws IOException {
					final int read = data.rchannel.read(ByteBuffer.wrap(darr));
					if (read < 0)
						return -1;
					return darr[0] & 0xFF;
				}

				@Override
				public void close() throws IOException {
					super.close();
					// Closing the stream also closes the ByteData's channel.
					data.rchannel.close();
				}
			};
		default:
			return null;
		}
	}

	/**
	 * A null or missing file gives null. The whole file is mapped read-only, and the mapping stays
	 * usable after the channel is closed. The cast to FileChannel holds for channels from the
	 * default file system.
	 */
	public static MappedByteBuffer readBB(Path file) throws IOException {
		if (file == null) {
			return null;
		} else if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
			return null;
		} else {
			try (SeekableByteChannel raf = Files.newByteChannel(file, StandardOpenOption.READ);) {
				return ((FileChannel) raf).map(FileChannel.MapMode.READ_ONLY, 0, raf.size());
			}
		}
	}

	/**
	 * Returns null rather than throwing when the file is null or missing.
	 */
	public static byte[] read(Path file) throws IOException {
		if (file == null) {
			return null;
		} else if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
			return null;
		} else {
			return Files.readAllBytes(file);
		}
	}

	/**
	 * The offset must be zero or more, the length positive and offset plus length no larger than
	 * the file size, or IllegalArgumentException is thrown. Example: for a 100-byte file, offset
	 * 90 and length 10 read the last ten bytes, while length 11 throws.
	 */
	public static byte[] read(Path file, final int offset, final int len) throws IOException {
		if (file == null) {
			return null;
		} else if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
			return null;
		} else if (!(offset >= 0 && len > 0)) {
			throw new IllegalArgumentException(
					"Invalid Range specified offset " + offset + " len " + len + " reading a file " + file);
		} else {
			final int to = (offset + len);
			final long size = Files.size(file);
			if (size < to) {
				throw new IllegalArgumentException(
						"Invalid Range specified offset " + offset + " len " + len + " reading a file " + file);
			}
			final byte[] data = new byte[len];
			try (SeekableByteChannel sbc = Files.newByteChannel(file, EnumSet.of(StandardOpenOption.READ))) {
				sbc.position(offset);
				sbc.read(ByteBuffer.wrap(data));
			}
			return data;
		}
	}

	public static void write(Path file, byte[] data) throws IOException {
		write(file, data, false);
	}

	/**
	 * An existing file is left untouched unless overwrite is set, in which case it is deleted and
	 * recreated. Parent directories are not created here, unlike append.
	 */
	public static void write(final Path file, final byte[] data,final boolean overwrite) throws IOException {
		if (file == null) {
			return;
		}

		if (overwrite && Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
			Files.deleteIfExists(file);
		} else if (!overwrite && Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
			return;
		}

		// CREATE_NEW fails with FileAlreadyExistsException if the file reappears between the
		// delete and this open.
		try (WritableByteChannel wbc = Channels
				.newChannel(Files.newOutputStream(file, StandardOpenOption.CREATE_NEW));) {
			final ByteBuffer wrap = ByteBuffer.wrap(data);
			// A channel write may take only part of the buffer, so it loops until nothing remains.
			while (wrap.hasRemaining())
				wbc.write(wrap);
		}
	}

	public static void append(String file, byte[] data) throws IOException {
		if (file == null)
			return;
		append(Paths.get(file), data);
	}

	/**
	 * Missing parent directories are created first. An existing file is opened with APPEND;
	 * otherwise CREATE makes a new one.
	 */
	public static void append(Path file, byte[] data) throws IOException {
		if (file == null) {
			return;
		}

		Path parent = file.getParent();
		if (parent != null && Files.notExists(parent)) {
			Files.createDirectories(parent,
					PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString(DEFAULT_FILE_PERMISSIONS)));
		}
		Files.write(file, data,
				(Files.exists(file, LinkOption.NOFOLLOW_LINKS) ? StandardOpenOption.APPEND : StandardOpenOption.CREATE));
	}

	/**
	 * Resources are looked up through the thread's context class loader, or the system class
	 * loader when the thread has none.
	 */
	public static String loadFile(final String file) {
		if (NullCheck.isNullOrEmpty(file))
			return null;
		final ClassLoader threadCL = Thread.currentThread().getContextClassLoader();
		if (threadCL != null)
			return loadFile(file, threadCL);
		else
			return loadFile(file, ClassLoader.getSystemClassLoader());
	}

	/**
	 * If a setting named after the file exists, its value is read as a file-system path; otherwise
	 * the name is loaded as a classpath resource. Errors are printed, and null is returned when
	 * neither source is found or reading fails.
	 */
	public static String loadFile(final String file, final ClassLoader classLoader) {
		ReadableByteChannel in = null;
		String instr = Env.getEnv(file, null);
		if (instr == null) {
			final InputStream resourceAsStream = classLoader.getResourceAsStream(file);
			if (resourceAsStream != null)
				in = AccessController.doPrivileged(new PrivilegedAction<ReadableByteChannel>() {
					@Override
					public ReadableByteChannel run() {
						return Channels.newChannel(resourceAsStream);
					}
				});
		} else {
			try {
				in = Channels.newChannel(Files.newInputStream(Paths.get(instr), StandardOpenOption.READ));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (null != in) {
			try (ReadableByteChannel in1 = in) {
				// The bytes are decoded once, at the end, so no character is cut between reads.
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				final ByteBuffer dst = ByteBuffer.allocate(1024);
				int r = 0;
				while ((r = in.read(dst)) > -1) {
					dst.flip();
					buf.write(dst.array(), 0, r);
					dst.clear();
				}
				// Decoded with the platform default charset, as ByteArrayOutputStream.toString
				// does.
				return buf.toString();
			} catch (Exception e) {
				System.err.println(e.toString());
			}
		}
		return null;
	}

	/**
	 * Prints the class name and message, then each frame on its own line after a tab and "at",
	 * then each cause in turn, separated by a line separator.
	 */
	public static String stackTraceToString(Throwable throwable) {
		StringBuffer sb = new StringBuffer(500);
		StackTraceElement[] st = throwable.getStackTrace();
		sb.append(throwable.getClass().getName() + ": " + throwable.getMessage() + "\n");
		for (int i = 0; i < st.length; i++)
			sb.append("\t at " + st[i].toString() + "\n");
		if (throwable.getCause() == null)
			return sb.toString();
		else
			return sb.toString() + System.lineSeparator() + stackTraceToString(throwable.getCause());
	}

	/**
	 * The key is generated in memory and kept only for this JVM run. Text encrypted in one JVM run
	 * cannot be decrypted after a restart. Both ciphers share one key, so whichever of encrypt or
	 * decrypt runs first creates it for both.
	 */
	private static void initCipher() {
		// Any failure, such as an unknown algorithm or an unsupported key size, is rethrown
		// unchecked.
		try {
			KeyGenerator keyGenerator = KeyGenerator.getInstance(algo);
			keyGenerator.init(bits);
			secretKey = keyGenerator.generateKey();
			ecipher = Cipher.getInstance(cipheralgo);
			dcipher = Cipher.getInstance(cipheralgo);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String encrypt(final String plainText) throws Exception {
		final byte[] encrypted;
		synchronized (Utils.class) {
			if (Utils.ecipher == null)
				initCipher();
			// Every text gets a fresh random IV, written ahead of the cipher text.
			Utils.ecipher.init(Cipher.ENCRYPT_MODE, secretKey);
			// The GCM output holds the cipher text followed by its authentication tag.
			final byte[] text = Utils.ecipher.doFinal(plainText.getBytes("UTF8"));
			// Copying the IV into an array of the full length leaves room after IV_LEN for the
			// cipher text. Example: 5 bytes of text give 21 bytes with the tag, 33 in all, and 44
			// Base64 characters.
			encrypted = Arrays.copyOf(Utils.ecipher.getIV(), IV_LEN + text.length);
			System.arraycopy(text, 0, encrypted, IV_LEN, text.length);
		}
		return new String(Base64.getEncoder().encode(encrypted), StandardCharsets.UTF_8);

	}

	public static String decrypt(final String encryptedText) throws Exception {
		// The decoded bytes must hold an IV_LEN-byte IV followed by cipher text and tag, the
		// layout encrypt writes.
		final byte[] decoded = Base64.getDecoder().decode(encryptedText.getBytes("UTF8"));
		final byte[] decrypted;
		synchronized (Utils.class) {
			if (Utils.dcipher == null)
				initCipher();
			// The IV is read from the first IV_LEN bytes. A wrong key or altered bytes make
			// doFinal throw AEADBadTagException.
			Utils.dcipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(TAG_BITS, decoded, 0, IV_LEN));
			decrypted = Utils.dcipher.doFinal(decoded, IV_LEN, decoded.length - IV_LEN);
		}
		return new String(decrypted, StandardCharsets.UTF_8);

	}

	/**
	 * Only the first call tries anything, and the flag is set before the attempt, so a failure is
	 * never retried and the temporary pool stays in use. The server class is loaded by name, and
	 * its static getExecutorService result replaces sexe.
	 */
	public static ExecutorService getServerExe() {
		if (!sExeNotAvailable) {
			sExeNotAvailable = true;

			try {
				Class<?> loadClass = Utils.class.getClassLoader().loadClass(ORG_BRIVEFEN_NIOSERVER_SERVER);
				if (loadClass != null) {
					Method method = loadClass.getMethod("getExecutorService");
					if (method != null) {
						sexe = (ExecutorService) method.invoke(null);
					}
				}
				shutdownTempExe();
			} catch (Exception e) {
				sExeNotAvailable = true;
			}
		}
		return sexe;
	}

	/**
	 * The temporary pool is shut down only after both sexe and ssexe point elsewhere. Example:
	 * once getServerExe has replaced sexe but ssexe still uses the pool, nothing is shut down.
	 * Tasks still queued on the pool are dropped by shutdownNow.
	 */
	static void shutdownTempExe() {
		if (tssexe != ssexe && tssexe != sexe)
			tssexe.shutdownNow();
	}

	/**
	 * Only code in the server class may install an executor; any other caller gets a
	 * RuntimeException.
	 */
	public static void setServerExe(ExecutorService sexe) {
		boolean equals = checkCallerClassName();
		if (equals) {
			Utils.sexe = sexe;
			sExeNotAvailable = true;
			shutdownTempExe();
		} else {
			throw new RuntimeException("UnAuthorized method invoke!");
		}
	}

	/**
	 * Frame 3 is counted past Thread.getStackTrace, this method and the setter, so it is the
	 * setter's caller. Calling this from a different depth changes which frame is checked.
	 */
	static boolean checkCallerClassName() {
		final StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
		if (stacktrace.length < 3)
			return false;
		final StackTraceElement e = stacktrace[3];
		return ORG_BRIVEFEN_NIOSERVER_SERVER.equals(e.getClassName());
	}

	/**
	 * Same one-time lookup as getServerExe, through the static getScheduledExecutorService.
	 */
	public static ScheduledExecutorService getServerScheduledExe() {
		if (!ssExeNotAvailable) {
			ssExeNotAvailable = true;
			try {
				Class<?> loadClass = Utils.class.getClassLoader().loadClass(ORG_BRIVEFEN_NIOSERVER_SERVER);
				if (loadClass != null) {
					Method method = loadClass.getMethod("getScheduledExecutorService");
					if (method != null) {
						ssexe = (ScheduledExecutorService) method.invoke(null);
					}
				}
				shutdownTempExe();
			} catch (Exception e) {
				ssExeNotAvailable = true;
			}
		}
		return ssexe;
	}

	/**
	 * Same caller check as setServerExe, for the scheduled executor.
	 */
	public static void setServerScheduledExe(ScheduledExecutorService ssexe) {
		boolean equals = checkCallerClassName();
		if (equals) {
			Utils.ssexe = ssexe;
			ssExeNotAvailable = true;
			shutdownTempExe();
		} else {
			throw new RuntimeException("UnAuthorized method invoke!");
		}
	}

	/**
	 * The three global locks are fixed at class initialisation and shared by every caller.
	 */
	public static ALock getGlobalNoLock() {
		return globalNoLock;
	}

	public static ALock getGlobalRentrantLock() {
		return globalRentrantLock;
	}

	public static ALock getGlobalLock() {
		return globalLock;
	}

	public static ALock getRentrantLock() {
		return lockType.getReentrant();
	}

	public static ALock getLock() {
		return lockType.get();
	}

	/**
	 * Proxies are defined in this loader, so each proxied interface must be visible from it or
	 * Proxy.newProxyInstance throws IllegalArgumentException.
	 */
	static final ClassLoader CLASS_LOADER = Utils.class.getClassLoader();

	/**
	 * Shared interface arrays for proxy; any change to one would affect every later proxy made
	 * with it.
	 */
	static final Class<?>[] INTERFACES_MAPS = new Class<?>[] { Map.class };
	static final Class<?>[] INTERFACES_LISTS = new Class<?>[] { List.class };
	static final Class<?>[] INTERFACES_SETS = new Class<?>[] { Set.class };
	static final Class<?>[] INTERFACES_DQUEUE = new Class<?>[] { Deque.class };
	static final Class<?>[] INTERFACES_QUEUE = new Class<?>[] { Queue.class };
	static final Class<?>[] INTERFACES_NSETS = new Class<?>[] { NavigableSet.class };
	static final Class<?>[] INTERFACES_SSETS = new Class<?>[] { SortedSet.class };
	static final Class<?>[] INTERFACES_COLLS = new Class<?>[] { Collection.class };
	static final Class<?>[] INTERFACES_MAP_ENTRIES = new Class<?>[] { Map.Entry.class };
	static final Class<?>[] INTERFACES_ITERATORS = new Class<?>[] { Iterator.class };

	/**
	 * Every call on the returned object is dispatched to a SingletonProcrastinator built around
	 * creator.
	 */
	public static <T> T proxy(final SingletonProcrastinator.Factory<T> creator, final Class<?>[] interfaces) {
		return (T) Proxy.newProxyInstance(CLASS_LOADER, interfaces, new SingletonProcrastinator<T>(creator));
	}

	public static <T> T proxy(final SingletonProcrastinator.Factory<T> creator, final Class<?> klass) {
		return proxy(creator, new Class<?>[] { klass });
	}

	/**
	 * Null gives null and an ALock is returned as it is; any other Lock is wrapped so that each
	 * Lock method forwards to it.
	 */
	public static ALock decorate(final Lock lock) {
		if (lock == null)
			return null;
		else if (ALock.class.isAssignableFrom(lock.getClass()))
			return (ALock) lock;
		else {
			return new ALock() {

				@Override
				public void unlock() {
					lock.unlock();
				}

				@Override
				public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
					return lock.tryLock(time, unit);
				}

				@Override
				public boolean tryLock() {
					return lock.tryLock();
				}

				@Override
				public Condition newCondition() {
					return lock.newCondition();
				}

				@Override
				public void lockInterruptibly() throws InterruptedException {
					lock.lockInterruptibly();
				}

				@Override
				public void lock() {
					lock.lock();
				}
			};
		}
	}

	/**
	 * The class argument is used only for the first constructor lookup. Failures are printed and
	 * give null, so callers fall back to a JDK map.
	 */
	static Object getNewAmapInstance(final Class<?> loadAmapClass, final boolean noLock) {
		try {
			if (bolAmapCons == null)
				bolAmapCons = loadAmapClass.getConstructor(boolean.class);
			return bolAmapCons.newInstance(noLock);
		} catch (Exception ignored) {
			System.err.println(ignored.toString());
		}
		return null;
	}

	/**
	 * Same as above, for the no-argument constructor.
	 */
	static Object getNewAmapInstance(final Class<?> loadAmapClass) {
		try {
			if (emptyAmapCons == null)
				emptyAmapCons = loadAmapClass.getConstructor();
			return emptyAmapCons.newInstance(EMPTY_ARGS);
		} catch (Exception ignored) {
			System.err.println(ignored.toString());
		}
		return null;
	}

	/**
	 * Shares objAmapCons with newMap(Map), so both give the same class when it is available. The
	 * ConcurrentHashMap fallback throws NullPointerException when the source map holds null keys
	 * or values.
	 */
	public static <K, V> Map<K, V> newConcurrentMap(final Map<K, V> map) {
		Class<?> loadAmapClass = getAmapClass();
		if (useAmap && loadAmapClass != null) {
			try {
				if (objAmapCons == null)
					objAmapCons = loadAmapClass.getConstructor(Map.class);
				return (Map<K, V>) objAmapCons.newInstance(map);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		if (map == null)
			return new ConcurrentHashMap<>();
		else
			return new ConcurrentHashMap<>(map);
	}

	/**
	 * Falls back to an empty ConcurrentHashMap when the class is disabled, missing or fails to
	 * construct.
	 */
	public static <K, V> Map<K, V> newConcurrentMap() {
		Class<?> loadAmapClass = getAmapClass();
		if (useAmap && loadAmapClass != null) {
			final Object o = getNewAmapInstance(loadAmapClass);
			if (o != null)
				return (Map<K, V>) o;
		}
		return new ConcurrentHashMap<>();
	}

	/**
	 * The lock is used only by the loaded class; the ConcurrentHashMap fallback ignores it.
	 */
	public static <K, V> Map<K, V> newConcurrentMap(final ALock lock) {
		Class<?> loadAmapClass = getAmapClass();
		if (useAmap && loadAmapClass != null) {
			try {
				if (lckAmapCons == null)
					lckAmapCons = loadAmapClass.getConstructor(ALock.class);
				return (Map<K, V>) lckAmapCons.newInstance(lock);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		return new ConcurrentHashMap<>();
	}

	/**
	 * Unlike the other map factories, this does not consult useAmap. The loaded class is used
	 * whenever it can be loaded; otherwise a HashMap is returned.
	 */
	public static <K, V> Map<K, V> newMap() {
		Class<?> loadAmapClass = getAmapClass();
		if (loadAmapClass != null) {
			final Object o = getNewAmapInstance(loadAmapClass);
			if (o != null)
				return (Map<K, V>) o;
		}
		return new HashMap<>();
	}

	/**
	 * Also ignores useAmap; noLock goes to the loaded class's boolean constructor, and the HashMap
	 * fallback ignores it.
	 */
	public static <K, V> Map<K, V> newMap(boolean noLock) {
		Class<?> loadAmapClass = getAmapClass();
		if (loadAmapClass != null) {
			final Object o = getNewAmapInstance(loadAmapClass, noLock);
			if (o != null)
				return (Map<K, V>) o;
		}
		return new HashMap<>();
	}

	/**
	 * A null source gives an empty HashMap in the fallback.
	 */
	public static <K, V> Map<K, V> newMap(final Map<K, V> map) {
		Class<?> loadAmapClass = getAmapClass();

		if (useAmap && loadAmapClass != null) {
			try {
				if (objAmapCons == null)
					objAmapCons = loadAmapClass.getConstructor(Map.class);
				return (Map<K, V>) objAmapCons.newInstance(map);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		if (map == null)
			return new HashMap<>();
		else
			return new HashMap<>(map);
	}

	/**
	 * Uses the same no-argument constructor as newMap; the fallback is a LinkedHashMap, which
	 * keeps insertion order.
	 */
	public static <K, V> Map<K, V> newLinkedMap() {
		Class<?> loadAmapClass = getAmapClass();
		if (useAmap && loadAmapClass != null) {
			final Object o = getNewAmapInstance(loadAmapClass);
			if (o != null)
				return (Map<K, V>) o;
		}
		return new LinkedHashMap<K, V>();
	}

	/**
	 * Uses the same cached constructor as newArrList(), so when the class is loaded both give the
	 * same type; only the fallbacks differ.
	 */
	public static <V> List<V> newConcurrentArrList() {
		Class<?> loadClass = getArrListClass();
		if (useAcoll && loadClass != null) {
			try {
				if (emptyArrListCons == null)
					emptyArrListCons = loadClass.getConstructor();
				return (List<V>) emptyArrListCons.newInstance(EMPTY_ARGS);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		return new CopyOnWriteArrayList<V>();
	}

	/**
	 * The fallback follows nolock: an ArrayList when it is set, a CopyOnWriteArrayList otherwise.
	 */
	public static Collection<Object> newBtree(boolean nolock) {
		Class<?> loadClass = getBTreeClass();
		if (useAcoll && loadClass != null) {
			try {
				if (bolBtreeCons == null)
					bolBtreeCons = loadClass.getConstructor(boolean.class);
				return (Collection<Object>) bolBtreeCons.newInstance(nolock);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		if (nolock)
			return new ArrayList<>();
		return new CopyOnWriteArrayList<>();
	}

	public static <V> List<V> newArrList() {
		Class<?> loadClass = getArrListClass();
		if (useAcoll && loadClass != null) {
			try {
				if (emptyArrListCons == null)
					emptyArrListCons = loadClass.getConstructor();
				return (List<V>) emptyArrListCons.newInstance(EMPTY_ARGS);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		return new ArrayList<V>();
	}

	/**
	 * A null collection gives an empty ArrayList in the fallback.
	 */
	public static <V> List<V> newArrList(final Collection<V> list) {
		Class<?> loadClass = getArrListClass();
		if (useAcoll && loadClass != null) {
			try {
				if (objArrListCons == null)
					objArrListCons = loadClass.getConstructor(Collection.class);
				return (List<V>) objArrListCons.newInstance(list);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		if (list != null)
			return new ArrayList<V>(list);
		else
			return new ArrayList<V>();
	}

	/**
	 * An array argument, such as Field[] from getDeclaredFields, binds directly as the varargs
	 * array. A single int still selects newArrList(int).
	 */
	public static <V> List<V> newArrList(final V... arr) {
		if (arr == null)
			return newArrList();
		else
			return newArrList(Arrays.asList(arr));
	}

	/**
	 * The size is a starting capacity; the list still starts empty.
	 */
	public static <V> List<V> newArrList(final int size) {
		Class<?> loadClass = getArrListClass();
		if (useAcoll && loadClass != null) {
			try {
				if (intArrListCons == null)
					intArrListCons = loadClass.getConstructor(int.class);
				return (List<V>) intArrListCons.newInstance(size);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		return new ArrayList<V>(size);
	}

	/**
	 * The list's elements are added after construction; the fallback is a LinkedList copy.
	 */
	public static <V> Queue<V> newQueue(List<V> list) {
		Class<?> loadClass = getLnkListClass();
		if (useAcoll && loadClass != null) {
			try {
				if (emptyLnkListCons == null)
					emptyLnkListCons = loadClass.getConstructor();
				final Queue<V> newInstance = (Queue<V>) emptyLnkListCons.newInstance(EMPTY_ARGS);
				newInstance.addAll(list);
				return newInstance;
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		return new LinkedList<V>(list);
	}

	public static <V> Queue<V> newQueue() {
		Class<?> loadClass = getLnkListClass();
		if (useAcoll && loadClass != null) {
			try {
				if (emptyLnkListCons == null)
					emptyLnkListCons = loadClass.getConstructor();
				return (Queue<V>) emptyLnkListCons.newInstance(EMPTY_ARGS);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		return new LinkedList<V>();
	}

	/**
	 * Uses the same constructor as newQueue(), so the loaded class is identical; only the fallback
	 * differs.
	 */
	public static <V> Queue<V> newConcurrentQueue() {
		Class<?> loadClass = getLnkListClass();
		if (useAcoll && loadClass != null) {
			try {
				if (emptyLnkListCons == null)
					emptyLnkListCons = loadClass.getConstructor();
				return (Queue<V>) emptyLnkListCons.newInstance(EMPTY_ARGS);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		return new ConcurrentLinkedQueue<V>();
	}

	/**
	 * If the loaded list class does not implement Queue, the cast throws inside the try and a
	 * ConcurrentLinkedQueue is returned.
	 */
	public static <V> Queue<V> newConcurrentQueue_ArrList() {
		Class<?> loadClass = getArrListClass();
		if (useAcoll && loadClass != null) {
			try {
				if (emptyArrListCons == null)
					emptyArrListCons = loadClass.getConstructor();
				return (Queue<V>) emptyArrListCons.newInstance(EMPTY_ARGS);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		return new ConcurrentLinkedQueue<V>();
	}

	/**
	 * The lock reaches only the loaded class; the fallback queue ignores it.
	 */
	public static <V> Queue<V> newConcurrentQueue(final ALock lock) {
		Class<?> loadClass = getLnkListClass();
		if (useAcoll && loadClass != null) {
			try {
				if (lckLnkListCons == null)
					lckLnkListCons = loadClass.getConstructor(ALock.class);
				return (Queue<V>) lckLnkListCons.newInstance(lock);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		return new ConcurrentLinkedQueue<V>();
	}

	/**
	 * Shares lckLnkListCons with newDeque and newConcurrentQueue(ALock); the CopyOnWriteArrayList
	 * fallback ignores the lock.
	 */
	public static <V> List<V> newConcurrentLinkedList(final ALock lock) {
		Class<?> loadClass = getLnkListClass();
		if (useAcoll && loadClass != null) {
			try {
				if (lckLnkListCons == null)
					lckLnkListCons = loadClass.getConstructor(ALock.class);
				return (List<V>) lckLnkListCons.newInstance(lock);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		return new CopyOnWriteArrayList<V>();
	}

	public static <V> List<V> newConcurrentLinkedList() {
		Class<?> loadClass = getLnkListClass();
		if (useAcoll && loadClass != null) {
			try {
				if (emptyLnkListCons == null)
					emptyLnkListCons = loadClass.getConstructor();
				return (List<V>) emptyLnkListCons.newInstance(EMPTY_ARGS);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		return new CopyOnWriteArrayList<V>();
	}

	/**
	 * Every deep-copy driver gets its task stack here; the loaded class receives the shared
	 * globalNoLock.
	 */
	public static <V> Deque<V> newDeque() {
		Class<?> loadClass = getLnkListClass();
		if (useAcoll && loadClass != null) {
			try {
				if (lckLnkListCons == null)
					lckLnkListCons = loadClass.getConstructor(ALock.class);
				return (Deque<V>) lckLnkListCons.newInstance(globalNoLock);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		return new LinkedList<V>();
	}

	/**
	 * Uses the two-argument constructor with globalNoLock and true.
	 */
	public static <V> List<V> newLinkedList() {
		Class<?> loadClass = getLnkListClass();
		if (useAcoll && loadClass != null) {
			try {
				if (lckBolLnkListCons == null)
					lckBolLnkListCons = loadClass.getConstructor(ALock.class, boolean.class);
				return (List<V>) lckBolLnkListCons.newInstance(globalNoLock, true);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		return new LinkedList<V>();
	}

	/**
	 * Null gives an empty list.
	 */
	public static <V> List<V> newLinkedList(final Collection<V> list) {
		final List<V> newLinkedList = newLinkedList();
		if (list != null)
			newLinkedList.addAll(list);
		return newLinkedList;
	}

	public static <V> List<V> newLinkedList(final V[] arr) {
		if (arr == null)
			return newLinkedList();
		else
			return newLinkedList(Arrays.asList(arr));
	}

	/**
	 * Same constructor as newSet(); the fallback is a CopyOnWriteArraySet rather than a
	 * LinkedHashSet.
	 */
	public static <V> Set<V> newConcurrentSet() {
		Class<?> loadClass = getSetClass();
		if (useAcoll && loadClass != null) {
			try {
				if (emptyLnkSetCons == null)
					emptyLnkSetCons = loadClass.getConstructor();
				return (Set<V>) emptyLnkSetCons.newInstance(EMPTY_ARGS);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		return new CopyOnWriteArraySet<V>();
	}

	public static <V> Set<V> newSet() {
		Class<?> loadClass = getSetClass();
		if (useAcoll && loadClass != null) {
			try {
				if (emptyLnkSetCons == null)
					emptyLnkSetCons = loadClass.getConstructor();
				return (Set<V>) emptyLnkSetCons.newInstance(EMPTY_ARGS);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		return new LinkedHashSet<V>();
	}

	public static <V> Set<V> newSet(boolean nolock) {
		Class<?> loadClass = getSetClass();
		if (useAcoll && loadClass != null) {
			try {
				if (bolLnkSetCons == null)
					bolLnkSetCons = loadClass.getConstructor(boolean.class);
				return (Set<V>) bolLnkSetCons.newInstance(nolock);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		return new LinkedHashSet<V>();
	}

	/**
	 * A null collection gives an empty LinkedHashSet in the fallback.
	 */
	public static <V> Set<V> newSet(final Collection<V> list) {
		Class<?> loadClass = getSetClass();
		if (useAcoll && loadClass != null) {
			try {
				if (objLnkSetCons == null)
					objLnkSetCons = loadClass.getConstructor(Collection.class);
				return (Set<V>) objLnkSetCons.newInstance(list);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		if (list != null)
			return new LinkedHashSet<V>(list);
		else
			return new LinkedHashSet<V>();
	}

	public static <V> Set<V> newSet(final V[] arr) {
		if (arr == null)
			return newSet();
		else
			return newSet(Arrays.asList(arr));
	}

	/**
	 * Governed by useAmap rather than useAcoll.
	 */
	public static <T> ThreadLocal<T> newThreadLocal() {
		if (useAmap) {
			return new Threadlocal<>(null, -1L);
		} else
			return new ThreadLocal<>();
	}

	/**
	 * Acts only on objects whose exact class is the logger class; close is called reflectively and
	 * any failure is printed.
	 */
	public static void closeLLogger(final Object loggerin) {
		if (loggerin != null && loggerin.getClass().getName().equals(ORG_BRIVEFEN_LOG_LIGHTNINGLOGGER)) {
			Class<?> lLoggerClass = getLLoggerClass();
			if (lLoggerClass != null) {
				try {
					final Method method = lLoggerClass.getMethod("close");
					if (method != null)
						method.invoke(loggerin);
				} catch (Exception e) {
					System.err.println(stackTraceToString(e));
				}
			}
		}
	}

	/**
	 * Sets a system property only when its value differs; setting an equal value does nothing.
	 */
	public static void setEnv(String key, String value) {
		final String propValue = System.getProperty(key);
		if (propValue != null) {
			if (!propValue.equals(value)) {
				System.clearProperty(key);
				System.setProperty(key, value);
			}
		} else
			System.setProperty(key, value);
	}

	/**
	 * Looks up the boxed integers 0 to size-1 as keys, so missing indexes give null. Example:
	 * {0=a, 2=c} has size 2 and gives [a, null]. A null or empty map gives null.
	 */
	public static List<Object> convertMapToList(final Map<Object, Object> map) {
		if (NullCheck.isNullOrEmpty(map))
			return null;
		final int size = map.size();
		final List<Object> list = newLinkedList();
		for (int i = 0; i < size; i++)
			list.add(map.get(i));
		return list;
	}

	/**
	 * Walks the cause chain and returns the first SQLException, subclasses included, or null.
	 */
	public static SQLException getSqlExp(Throwable e) {
		while (e != null) {
			if (SQLException.class.isAssignableFrom(e.getClass()))
				return (SQLException) e;
			e = e.getCause();
		}
		return null;
	}

	/**
	 * Caches, per class, which getter or setter belongs to each field. Both are filled on a
	 * class's first visit and stored unmodifiable. They call newConcurrentMap during
	 * initialisation, so they must stay below useAmap.
	 */
	static final Map<Class<?>, Map<Field, Method>> allGetterMethodFieldMaps = newConcurrentMap();
	static final Map<Class<?>, Map<Field, Method>> allSetterMethodFieldMaps = newConcurrentMap();

	public static Map<String, Object> getReflectionValues(final Object valueObject)
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		return getReflectionValues(valueObject, null);
	}

	/**
	 * Visits the object's class and then each superclass, stopping before Object. putIfAbsent lets
	 * a subclass value win over a superclass field of the same name.
	 */
	static Map<String, Object> getReflectionValues(final Object valueObject, final Map<String, Object> valuesin)
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Map<String, Object> values = valuesin;
		if (values == null)
			values = newMap();
		final Map<String, Object> valuesout = values;
		Class<?> klass = valueObject.getClass();
		do {
			getReflection(valueObject, valuesout, klass);
			klass = klass.getSuperclass();
		} while (klass != Object.class);
		return valuesout;
	}

	/**
	 * A class with no matching getters caches an empty map, which the emptiness check treats like
	 * no entry, so such a class is scanned on every call.
	 */
	static void getReflection(final Object valueObject, final Map<String, Object> valuesout, final Class<?> klass)
			throws SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		final Map<Field, Method> cached = allGetterMethodFieldMaps.get(klass);
		final Map<Field, Method> methodToFieldMap = cached == null ? Utils.<Field, Method>newMap() : cached;
		if (NullCheck.isNullOrEmpty(methodToFieldMap)) {
			// first visit of this class: collect getters while reading the values
			final Collection<Field> declaredFields = newArrList(klass.getDeclaredFields());
			final Collection<Method> declaredMethods = newArrList(klass.getDeclaredMethods());
			for (Field field : declaredFields) {
				if (!Modifier.isStatic(field.getModifiers())) {
					for (Method m : declaredMethods) {
						// The names are compared case-insensitively, and only methods declared in
						// this same class count. Example: a field active matches isActive or
						// getActive.
						if (!m.getName().equalsIgnoreCase("get" + field.getName())
								&& !m.getName().equalsIgnoreCase("is" + field.getName()))
							continue;
						if (methodToFieldMap != null) {
							methodToFieldMap.put(field, m);
							final Object invoke = m.invoke(valueObject, EMPTY_ARGS);
							valuesout.putIfAbsent(field.getName(), invoke);
						}
						break;
					}
				}
			}
			allGetterMethodFieldMaps.put(klass, Collections.unmodifiableMap(methodToFieldMap));
		} else {
			for (Map.Entry<Field, Method> entry : methodToFieldMap.entrySet()) {
				final Object invoke = entry.getValue().invoke(valueObject, EMPTY_ARGS);
				valuesout.putIfAbsent(entry.getKey().getName(), invoke);
			}
		}
	}

	/**
	 * With clearVal set, each applied entry is removed from the caller's map, so what remains
	 * shows which names found no setter.
	 */
	public static <T> T setReflectionValues(final Class<T> klass, final Map<String, Object> values, boolean clearVal)
			throws ReflectiveOperationException {
		return setReflectionValues(klass, values, clearVal, null);
	}

	/**
	 * A Map target returns the values map itself, not a copy. Any other class needs an accessible
	 * no-argument constructor. The subclass is filled first, so with clearVal a superclass setter
	 * of the same name never sees the value.
	 */
	public static <T> T setReflectionValues(final Class<T> klass, final Map<String, Object> values, boolean clearVal,
			DateFormat dateFormat) throws ReflectiveOperationException {
		if (Map.class.isAssignableFrom(klass))
			return (T) values;
		final T valueObject = klass.newInstance();
		Class<?> klass1 = klass;
		do {
			setReflectionValues(klass1, values, valueObject, clearVal, dateFormat);
			klass1 = klass1.getSuperclass();
		} while (klass1 != Object.class);
		return valueObject;
	}

	/**
	 * Null entries are skipped, so a null value never clears a field. Setters are matched as set
	 * plus the field name, case-insensitively; for example, field userName matches setUserName.
	 */
	public static <T> void setReflectionValues(final Class<?> klass, final Map<String, Object> values,
			final T valueObject, boolean clearVal, DateFormat dateFormat)
			throws SecurityException, ReflectiveOperationException {
		if (NullCheck.isNullOrEmpty(values))
			return;
		final Map<Field, Method> cached = allSetterMethodFieldMaps.get(klass);
		final Map<Field, Method> methodToFieldMap = cached == null ? Utils.<Field, Method>newMap() : cached;
		if (NullCheck.isNullOrEmpty(methodToFieldMap)) {
			// first visit of this class: collect setters while applying the values
			final Collection<Field> declaredFields = newArrList(klass.getDeclaredFields());
			final Collection<Method> declaredMethods = newArrList(klass.getDeclaredMethods());
			for (Field field : declaredFields) {
				if (!Modifier.isStatic(field.getModifiers())) {
					final String methodName = "set" + field.getName();
					for (Method method : declaredMethods) {
						if (method.getName().equalsIgnoreCase(methodName)) {
							if (methodToFieldMap != null) {
								methodToFieldMap.put(field, method);
								final Object value = values.get(field.getName());
								if (value != null) {
									setValue(valueObject, field, method, value, dateFormat);
									if (clearVal)
										values.remove(field.getName());
								}
							}
							break;
						}
					}
				}
			}
			allSetterMethodFieldMaps.put(klass, Collections.unmodifiableMap(methodToFieldMap));
		} else {
			for (Map.Entry<Field, Method> entry : methodToFieldMap.entrySet()) {
				final Object value = values.get(entry.getKey().getName());
				if (value != null) {
					setValue(valueObject, entry.getKey(), entry.getValue(), value, dateFormat);
					if (clearVal)
						values.remove(entry.getKey().getName());
				}
			}
		}
	}

	/**
	 * Conversions are tried in order: direct assignment, a collection into an array, a collection
	 * into a List or Set, a map into a nested object, a string into a Date, a parsed simple type,
	 * an enum by its toString, and finally the raw value.
	 */
	static <T> void setValue(final T typeObject, final Field field, final Method method, final Object value,
			DateFormat dateFormat) throws ReflectiveOperationException {
		if (value != null) {
			final Class<?> type = field.getType();
			final Class<? extends Object> classVal = value.getClass();
			if (type.isAssignableFrom(classVal)) {
				method.invoke(typeObject, value);
			} else if (Collection.class.isAssignableFrom(value.getClass()) && type.isArray()) {
				// Each element is parsed when the component type is simple, kept as it is for
				// Object, and otherwise must be a Map that becomes a new component object.
				final Class<?> stringArrayComponentType = type.getComponentType();
				final Object array = Array.newInstance(stringArrayComponentType, ((Collection) value).size());
				final boolean primitiveOrNumber = isPrimitiveOrNumberOrDate(stringArrayComponentType);
				final ObjectParser p = getObjectParser(stringArrayComponentType);
				int idx = 0;
				for (Object obj : (Collection) value) {
					if (primitiveOrNumber)
						Array.set(array, idx++, p.parse(obj));
					else if (stringArrayComponentType == Object.class)
						Array.set(array, idx++, obj);
					else
						Array.set(array, idx++,
								setReflectionValues(stringArrayComponentType, (Map) obj, false, dateFormat));
				}
				method.invoke(typeObject, array);
			} else if (Collection.class.isAssignableFrom(value.getClass()) && List.class.isAssignableFrom(type)) {
				// The element type argument must be a plain class, as in List<Integer>. Elements
				// whose type is Map are copied into a new list unchanged.
				final ParameterizedType parameterizedType = (ParameterizedType) field.getGenericType();
				final Class<?> genericClass = (Class<?>) parameterizedType.getActualTypeArguments()[0];
				if (Map.class.isAssignableFrom(genericClass)) {
					method.invoke(typeObject, newArrList((Collection) value));
				} else {
					final List<Object> set = newArrList();
					final boolean primitiveOrNumber = isPrimitiveOrNumberOrDate(genericClass);
					final ObjectParser p = getObjectParser(genericClass);
					for (Object obj : (Collection) value) {
						if (primitiveOrNumber)
							set.add(p.parse(obj));
						else
							set.add(setReflectionValues(genericClass, (Map) obj, false));
					}
					method.invoke(typeObject, set);
				}
			} else if (Collection.class.isAssignableFrom(value.getClass()) && Set.class.isAssignableFrom(type)) {
				// Same as the List case, building the set with newSet.
				final ParameterizedType parameterizedType = (ParameterizedType) field.getGenericType();
				final Class<?> genericClass = (Class<?>) parameterizedType.getActualTypeArguments()[0];
				if (Map.class.isAssignableFrom(genericClass)) {
					method.invoke(typeObject, newSet((Collection) value));
				} else {
					final Set<Object> set = newSet();
					final boolean primitiveOrNumber = isPrimitiveOrNumberOrDate(genericClass);
					final ObjectParser p = getObjectParser(genericClass);
					for (Object obj : (Collection) value) {
						if (primitiveOrNumber)
							set.add(p.parse(obj));
						else
							set.add(setReflectionValues(genericClass, (Map) obj, false));
					}
					method.invoke(typeObject, set);
				}
			} else if (Map.class.isAssignableFrom(value.getClass())) {
				// A map value becomes a new instance of the field's declared type, filled through
				// its setters.
				final Object object1 = setReflectionValues(type, (Map) value, false, dateFormat);
				method.invoke(typeObject, object1);
			} else if (String.class.isAssignableFrom(value.getClass()) && Date.class.isAssignableFrom(type)) {
				// A fresh SimpleDateFormat is made per call, so no formatter is shared between
				// threads. A parse failure is printed and the setter is not called.
				if (dateFormat == null)
					dateFormat = new SimpleDateFormat(EEE_MMM_D_HH_MM_SS_Z_YYYY);
				try {
					method.invoke(typeObject, dateFormat.parse((String) value));
				} catch (Exception e) {
					System.err.println(stackTraceToString(e));
				}
			} else if (isPrimitiveOrNumberOrDate(type)) {
				method.invoke(typeObject, getObjectParser(type).parse(value));
			} else if (Enum.class.isAssignableFrom(type)) {
				// Matched by toString; when no constant matches, the string itself is passed on
				// and the reflective call fails.
				final Object[] enumConstants = type.getEnumConstants();
				final String str = value.toString();
				Object v = str;
				for (Object o : enumConstants) {
					if (o.toString().equals(str)) {
						v = o;
						break;
					}
				}
				method.invoke(typeObject, v);
			} else {
				method.invoke(typeObject, value);
			}
		}
	}

	/**
	 * Exact class matches only, so Number[] or Object[] give false.
	 */
	public static boolean isPrimitiveArray(final Class<?> type) {
		return boolean[].class == type || char[].class == type || byte[].class == type || short[].class == type
				|| int[].class == type || long[].class == type || float[].class == type || double[].class == type
				|| String[].class == type || Boolean[].class == type || Character[].class == type
				|| Byte[].class == type || Short[].class == type || Integer[].class == type || Long[].class == type
				|| Float[].class == type || Double[].class == type || BigDecimal[].class == type
				|| BigInteger[].class == type;
	}

	public static boolean isPrimitiveType(final Class<?> type) {
		return isPrimitiveOrNumberOrDate(type) || Enum.class.isAssignableFrom(type);
	}

	/**
	 * Covers any Number subclass, the primitive kinds, Date subclasses, exactly String, and
	 * AsonConstant implementors.
	 */
	public static boolean isPrimitiveOrNumberOrDate(final Class<?> type) {
		return Number.class.isAssignableFrom(type) || isPrimitive(type) || Date.class.isAssignableFrom(type)
				|| String.class == type || AsonConstant.class.isAssignableFrom(type);
	}

	/**
	 * Excludes void; Character and Boolean are listed here because the other boxed types are
	 * covered by the Number check in the caller.
	 */
	public static boolean isPrimitive(final Class<?> type) {
		return byte.class == type || short.class == type || int.class == type || long.class == type
				|| float.class == type || double.class == type || char.class == type || Character.class == type
				|| boolean.class == type || Boolean.class == type;
	}

	static final ObjectParser STR_PARSER = new ObjectParser() {
		@Override
		public Object parse(Object obj) {
			return obj.toString();
		}
	};

	static final ObjectParser BYTE_PARSER = new ObjectParser() {
		@Override
		public Object parse(Object obj) {
			// Text such as 1.0 makes parseByte throw NumberFormatException.
			return Byte.parseByte(obj.toString());
		}
	};

	static final ObjectParser CHAR_PARSER = new ObjectParser() {
		@Override
		public Object parse(Object obj) {
			// Keeps only the first character; empty text throws StringIndexOutOfBoundsException.
			return obj.toString().charAt(0);
		}
	};

	static final ObjectParser BOL_PARSER = new ObjectParser() {
		@Override
		public Object parse(Object obj) {
			// Anything other than true, in any case, gives false.
			return Boolean.parseBoolean(obj.toString());
		}
	};

	public static final ObjectParser DATE_PARSER = new ObjectParser() {
		@Override
		public Object parse(Object obj) {
			// Null passes through, a Date is returned unchanged, and text that fails to parse is
			// printed and returned unchanged.
			if (obj == null)
				return null;
			else if (Date.class.isAssignableFrom(obj.getClass()))
				return obj;
			try {
				return new SimpleDateFormat(EEE_MMM_D_HH_MM_SS_Z_YYYY).parse(obj.toString());
			} catch (ParseException e) {
				e.printStackTrace();
				return obj;
			}
		}
	};

	static final ObjectParser JCONS_PARSER = new ObjectParser() {
		@Override
		public Object parse(Object obj) {
			return ((AsonConstant) obj).value();
		}
	};

	/**
	 * The Numeric and Fraction constants also serve as parsers. Any class not listed, such as
	 * Object, falls back to Numeric.i.
	 */
	static ObjectParser getObjectParser(final Class<?> klass) {
		if (String.class == klass)
			return STR_PARSER;
		else if (Date.class.isAssignableFrom(klass))
			return DATE_PARSER;
		else if (klass == boolean.class || klass == Boolean.class)
			return BOL_PARSER;
		else if (klass == char.class || klass == Character.class)
			return CHAR_PARSER;
		else if (klass == byte.class || klass == Byte.class)
			return BYTE_PARSER;
		else if (klass == short.class || klass == Short.class)
			return Numeric.s;
		else if (klass == int.class || klass == Integer.class)
			return Numeric.i;
		else if (klass == long.class || klass == Long.class)
			return Numeric.l;
		else if (klass == BigInteger.class)
			return Numeric.bi;
		else if (klass == float.class || klass == Float.class)
			return Fraction.f;
		else if (klass == double.class || klass == Double.class)
			return Fraction.d;
		else if (klass == BigDecimal.class)
			return Fraction.bd;
		else if (AsonConstant.class.isAssignableFrom(klass))
			return JCONS_PARSER;
		else
			return Numeric.i;
	}

	/**
	 * Scans from the end for the character. Null or empty text gives -1. Example: "a/b/c" and '/'
	 * give 3.
	 */
	public static int lastIndexOf(final String str, final char c) {
		if (NullCheck.isNullOrEmpty(str))
			return -1;
		final char[] charArray = str.toCharArray();
		for (int i = charArray.length - 1; i >= 0; i--) {
			if (charArray[i] == c)
				return i;
		}
		return -1;
	}

}
