package org.brivefen.utils.lock;

import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("restriction")
final class AtomicIntFaa implements LockAlgo {
    /**
     * Ticket lock: cas hands out tickets and turn is the ticket being served. Both start at
     * MIN_VALUE so they stay equal when free.
     */
    private final AtomicInteger cas = new AtomicInteger(Integer.MIN_VALUE);
    private final AtomicInteger turn = new AtomicInteger(Integer.MIN_VALUE);

    @Override
    public void lock(AbstractAtomicReentrantLock lock) {
        int ticket = cas.getAndAdd(1);
        // Each wake-up rechecks, since the woken thread may not hold the next ticket.
        while(ticket != turn.get()) {
            lock.waitForSignal();
        }
        //Now we have the lock
    }

    @Override
    public boolean cas() {
        // Never used to acquire, because lock is overridden here.
        return false;
    }

    @Override
    public void unlock(AbstractAtomicReentrantLock lock) {
        turn.incrementAndGet();//When ticket if bigger than max int, then just start with min int.
        // Every waiter is woken to check its ticket, as only one of them holds the next one.
        lock.releaseAllWait();
    }

    @Override
    public boolean tryLock() {
        // Takes the next ticket only when it is the one being served.
        final int t = turn.get();
        return cas.compareAndSet(t, t + 1);
    }
}
