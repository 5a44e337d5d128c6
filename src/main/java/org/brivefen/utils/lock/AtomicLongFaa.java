package org.brivefen.utils.lock;

import java.util.concurrent.atomic.AtomicLong;

@SuppressWarnings("restriction")
final class AtomicLongFaa implements LockAlgo {
	/**
	 * Ticket counter and serving counter start equal at MIN_VALUE, which marks the lock as free.
	 */
	private final AtomicLong cas = new AtomicLong(Long.MIN_VALUE);
	private final AtomicLong turn = new AtomicLong(Long.MIN_VALUE);

	@Override
	public void lock(AbstractAtomicReentrantLock lock) {
		long ticket = cas.getAndAdd(1);
		// Each wake-up rechecks, since the woken thread may not hold the next ticket.
		while(ticket != turn.get()) {
			lock.waitForSignal();
		}
        //Now we have the lock
	}

	@Override
	public boolean cas() {
        return false;
    }

	@Override
	public void unlock(AbstractAtomicReentrantLock lock) {
		// Advancing turn hands the lock to the next ticket holder. Every waiter is woken to check
		// its ticket, as only one of them holds the next one.
		turn.incrementAndGet();
		lock.releaseAllWait();
    }

	@Override
    public boolean tryLock() {
        // Takes the next ticket only when it is the one being served.
        final long t = turn.get();
        return cas.compareAndSet(t, t + 1);
    }
}
