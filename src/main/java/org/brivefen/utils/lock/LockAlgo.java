/*
 * Chooses and defines the atomic step under AbstractAtomicReentrantLock: create maps "cas" to a
 * compare-and-set flag, "faa" to a ticket counter, and any other name, null included, to
 * UnsafeLongCas or UnsafeIntCas, picking the long or int form by is64bit.
 */
package org.brivefen.utils.lock;

interface LockAlgo {
	static LockAlgo create(final String name, final boolean is64bit) {
		if("cas".equals(name)) {
            if(is64bit) {
                return new AtomicLongCas();
            } else {
                return new AtomicIntCas();
            }
        } else if("faa".equals(name)) {
            if(is64bit) {
                return new AtomicLongFaa();
            } else {
                return new AtomicIntFaa();
            }
        } else {
            if(is64bit) {
                return new UnsafeLongCas();
            } else {
                return new UnsafeIntCas();
            }
        }
	}

	default void lock(final AbstractAtomicReentrantLock lock) {
		// The default lock retries cas, calling waitForSignal between failures; the ticket classes
		// override it.
		while(!cas()) {
		    lock.waitForSignal();
		}
	}

	boolean cas();
	
	void unlock(AbstractAtomicReentrantLock lock);
	
	boolean tryLock();

}
