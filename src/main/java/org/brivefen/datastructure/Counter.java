/*
 * Volatile long count; `set` takes an int, while increment and decrement return the new value.
 */
package org.brivefen.datastructure;

final class Counter {
	volatile long cnt = 0;
	void set(int v) { this.cnt=v; }
	long incrementAndGet() { return ++this.cnt; }
	long decrementAndGet() { return --this.cnt; }
	long get() { return this.cnt; }
}
