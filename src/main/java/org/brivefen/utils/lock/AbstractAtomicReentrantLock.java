package org.brivefen.utils.lock;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;

import org.brivefen.utils.ALock;
import org.brivefen.utils.Env;
import org.brivefen.utils.Utils;

abstract class AbstractAtomicReentrantLock implements ALock {
    /**
     * Read once at class load; "cas" and "faa" pick the atomic variants, and any other value picks
     * the Unsafe ones.
     */
    static final String algoName = Env.getEnv("brivefen.lock.algo", "cas");
	private static final int LOCK_BLOCK_TIME_OUT;
	private static final boolean LOCK_BLOCK_TIME_OUT_ENABLED;
	private static final TimeUnit LOCK_BLOCK_TIME_OUT_UNIT;
	@Contended
	final LockAlgo cas;
	@Contended
	volatile Reentrant reentrant = null;

	static {
		// Defaults to 5, so a waiter whose signal came before it registered retries the lock after
		// one timeout; 0 turns timed waiting off. A non-numeric value fails class initialisation.
		LOCK_BLOCK_TIME_OUT = Integer.parseInt(Env.getEnv("brivefen.lock.btimeout", "5"));//In microseconds by default
		// The value is upper-cased and must name a TimeUnit constant, or class initialisation
		// fails.
		LOCK_BLOCK_TIME_OUT_UNIT = TimeUnit.valueOf(Env.getEnv("brivefen.lock.btimeout.unit", "MICROSECONDS").toUpperCase());
		LOCK_BLOCK_TIME_OUT_ENABLED = LOCK_BLOCK_TIME_OUT > 0;
	}
	
	AbstractAtomicReentrantLock() {
	    this(LockAlgo.create(algoName, Utils.is64bit));
	}
	
	AbstractAtomicReentrantLock(LockAlgo cas) {
	    this.cas = cas;
	}
	
	@Override
	public void lock() {
		// Fast path for the owning thread: it bumps the hold count without touching cas. Another
		// thread may null reentrant between the check and the call, so the NullPointerException
		// falls back to a full lock.
		if(reentrant != null) {
			try {
				if(!reentrant.acquire()) {
				    internalLock();
				}
			} catch (@SuppressWarnings("unused") NullPointerException e) {
				internalLock();
			}
		} else {
		    internalLock();
		}
	}
	
	private void internalLock() {
	    // The counter is created only after cas is held, so it records the owning thread with one
	    // hold.
	    cas.lock(this);
        createReentrant();
	}
	
	void createReentrant() {
		if(Utils.is64bit) {
			this.reentrant = new ReentrantLong();
        } else {
            this.reentrant = new ReentrantInt();
        }
	}
	
	void waitForSignal() {
	    final Blocker blocker = Blocker.block(this);
	    final CountDownLatch wait = blocker.wait;
	    if (blocker.wait == null) {
	        return;
	    }
	    
        // A bounded wait means a missed signal only costs one timeout before the caller retries
        // the lock.
        if (LOCK_BLOCK_TIME_OUT_ENABLED) {
            int time = LOCK_BLOCK_TIME_OUT;
            //Sometimes we shall have missed signal, so let's wait for some time to keep check on the lock availability.
            try {
                wait.await(time, LOCK_BLOCK_TIME_OUT_UNIT);
            } catch (@SuppressWarnings("unused") IllegalMonitorStateException | InterruptedException e) {
            } finally {
                blocker.release();
            }
        } else {
            try {
                wait.await();
            } catch (@SuppressWarnings("unused") InterruptedException e) {
            } finally {
                blocker.release();
            }
        }
	}
	
	void releaseAllWait() {
	    Blocker.releaseAll(this);
	}
	
	void releaseAWait() {
	    Blocker.releaseOne(this);
	}
	
	@Override
	public void unlock() {
	    if (reentrant != null) {
            try {
                // cas is released only when the last hold goes, and reentrant is cleared first so
                // the next owner does not see the old counter.
                if(reentrant.release()) {
                    reentrant = null;
                    cas.unlock(this);
                }
            } catch (@SuppressWarnings("unused") NullPointerException e) {
                cas.unlock(this);
            }
        } else {
            cas.unlock(this);
        }        
	}
	
	@Override
	public void lockInterruptibly() throws InterruptedException {
		lock();
	}
	
	@Override
	public boolean tryLock() {
	    // The holder takes another hold; any other thread takes the lock only if it is free.
	    final Reentrant r = reentrant;
	    if (r != null && r.acquire()) {
	        return true;
	    }
	    if (cas.tryLock()) {
	        createReentrant();
	        return true;
	    }
	    return false;
	}
	
	@Override
	public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
		if(unit != null) {
			final long deadline = System.nanoTime() + unit.toNanos(time);
			do {
				if(tryLock()) {
					return true;
				}
				// Polls until the budget is spent by the clock, then makes one last try. A sleep
				// lasts longer than its 100 ns, so the polls are not counted.
				Thread.sleep(0, delta);
			} while(System.nanoTime() - deadline < 0);
		}
		return tryLock();
	}
	
	@Override
	public Condition newCondition() {
		return new ACondition(this);
	}
	private static final int delta = 100;
}
