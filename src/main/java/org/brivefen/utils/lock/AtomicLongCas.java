/*
 * Keeps lock state in an AtomicLong, 0 free and 1 held; cas and tryLock both try one 0-to-1 swap,
 * and unlock resets to 0 before waking one waiter.
 */
package org.brivefen.utils.lock;

import java.util.concurrent.atomic.AtomicLong;

@SuppressWarnings("restriction")
final class AtomicLongCas implements LockAlgo {
	private final AtomicLong cas = new AtomicLong(0);
	
	@Override
	public boolean cas() {
        return cas.compareAndSet(0, 1);
    }

    @Override
    public void unlock(AbstractAtomicReentrantLock lock) {
        cas.set(0);
        lock.releaseAWait();
    }

    @Override
    public boolean tryLock() {
        return cas();
    }
}
