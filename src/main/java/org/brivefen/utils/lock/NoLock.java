/*
 * Implements ALock without any locking, so code written against a lock can run unguarded: every
 * acquire succeeds at once and unlock does nothing.
 */
package org.brivefen.utils.lock;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;

import org.brivefen.utils.ALock;

/**
 * The lock that does nothing: every caller gets through at once.
 */
public final class NoLock implements ALock {

	@Override
	public void lock() {
	}

	@Override
	public void lockInterruptibly() {
	}

	@Override
	public boolean tryLock() {
		return true;
	}

	@Override
	public boolean tryLock(long time, TimeUnit unit) {
		return true;
	}

	@Override
	public void unlock() {
	}

	@Override
	public Condition newCondition() {
		// Still hands out conditions, each an ACondition bound to this lock.
		return new ACondition(this);
	}
}
