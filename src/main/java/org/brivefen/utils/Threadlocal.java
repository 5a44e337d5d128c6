/*
 * Extends ThreadLocal with a lazy factory, an optional expiry and a count of the threads that hold
 * a value. set and remove record or drop each thread's time of setting in a WeakHashMap. expired
 * and size read that map, and every access to it is synchronized on the map.
 */
package org.brivefen.utils;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A ThreadLocal whose value a Factory makes on a thread's first get(params), and which knows how
 * many threads hold a value. With a positive timeToLive (in milliseconds) a value older than that
 * is made again; -1 keeps it for the thread's life.
 */
public class Threadlocal<T> extends ThreadLocal<T> {
	private final Factory<T> factory;
	private final long timeToLive;
	/**
	 * Keys are weak, so an entry is dropped once its Thread is collected.
	 */
	private final Map<Thread, Long> created = new WeakHashMap<>();

	public Threadlocal() {
		this(null, -1L);
	}

	public Threadlocal(final Factory<T> factory) {
		this(factory, -1L);
	}

	public Threadlocal(final Factory<T> factory, final long timeToLive) {
		this.factory = factory;
		this.timeToLive = timeToLive;
	}

	public T get(final Map<String, Object> params) {
		T value = get();
		// Without a factory, get(params) is a plain get. A null returned by the factory is stored,
		// and the next call asks the factory again.
		if ((value == null || expired()) && factory != null) {
			value = factory.create(params);
			set(value);
		}
		return value;
	}

	private boolean expired() {
		if (timeToLive <= 0)
			return false;
		synchronized (created) {
			final Long at = created.get(Thread.currentThread());
			// A value set at 1000 with timeToLive 500 is expired from 1501 on; a thread with no
			// recorded time is never expired.
			return at != null && System.currentTimeMillis() - at > timeToLive;
		}
	}

	@Override
	public void set(final T value) {
		super.set(value);
		synchronized (created) {
			// Every set, including the one from the factory, restarts this thread's clock.
			created.put(Thread.currentThread(), System.currentTimeMillis());
		}
	}

	@Override
	public void remove() {
		super.remove();
		synchronized (created) {
			created.remove(Thread.currentThread());
		}
	}

	/**
	 * The number of live threads that hold a value.
	 */
	public int size() {
		synchronized (created) {
			return created.size();
		}
	}

	public interface Factory<T> {
		T create(Map<String, Object> params);
	}
}
