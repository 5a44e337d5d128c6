package org.brivefen.utils.lock;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;

import org.brivefen.utils.ALock;

/**
 * Waiters park on their own thread's Blocker tagged with this condition instance, and
 * signal/signalAll wake only Blockers tagged with this same instance. A waiter lets its lock go
 * while it waits, so a signaller can take it, and takes it again before it returns.
 */
final class ACondition implements Condition {
	private final ALock lock;

	ACondition(final ALock lock) {
		this.lock = lock;
	}

	@Override
	public void await() throws InterruptedException {
		final Blocker blocker = Blocker.block(this);
		CountDownLatch wait = blocker.wait;
	    // A null latch means another thread already released this blocker, which is the signal, so
	    // there is nothing to wait for.
	    if (wait == null) {
	        return;
	    }
		lock.unlock();
		try {
			wait.await();
		} finally {
			blocker.release();
			lock.lock();
		}
	}

	@Override
	public void awaitUninterruptibly() {
		// An interrupt ends the wait early and is swallowed.
		try {
			await();
		} catch (@SuppressWarnings("unused") InterruptedException e) {}
	}

	@Override
	public long awaitNanos(final long nanosTimeout) throws InterruptedException {
		final long s = System.nanoTime();
		await(nanosTimeout, TimeUnit.NANOSECONDS);
		// Remaining budget, e.g. asked 1,000,000 ns and 300,000 elapsed gives 700,000; it goes
		// negative once the wait ran past the timeout.
		return nanosTimeout - (System.nanoTime() - s);
	}

	@Override
	public boolean await(long time, TimeUnit unit) throws InterruptedException {
		final Blocker blocker = Blocker.block(this);
		final CountDownLatch wait = blocker.wait;
	    if (wait == null) {
	        return false;
	    }
		lock.unlock();
		try {
			return wait.await(time, unit);
		} finally {
			blocker.release();
			lock.lock();
		}
	}

	@Override
	public boolean awaitUntil(Date deadline) throws InterruptedException {
		// A null or already passed deadline returns false without waiting.
		if (deadline != null) {
	        long ms = deadline.getTime() - System.currentTimeMillis();
	        if (ms > 0L) {
	        	return await(ms, TimeUnit.MILLISECONDS);
	        }
	    }
	    return false;
	}

	@Override
	public void signal() {
		Blocker.releaseOne(this);
	}

	@Override
	public void signalAll() {
		Blocker.releaseAll(this);
	}
}
