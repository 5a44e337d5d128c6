/*
 * Lets try (ALock l = lock.open()) hold a Lock for the length of a block and release it on any
 * exit, including an exception.
 */
package org.brivefen.utils;

import java.util.concurrent.locks.Lock;

/**
 * A Lock that guards a try-with-resources block: open() locks and hands the lock back, and
 * close() unlocks it.
 */
public interface ALock extends Lock, AutoCloseable {

	default ALock open() {
		lock();
		return this;
	}

	@Override
	default void close() {
		unlock();
	}
}
