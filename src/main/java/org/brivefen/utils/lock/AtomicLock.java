/*
 * Makes a lock without hold counts that spins: the empty overrides leave reentrant null and make
 * waiting and waking no-ops, so a holder that locks again never gets in.
 */
package org.brivefen.utils.lock;

import org.brivefen.utils.Utils;

public final class AtomicLock extends AbstractAtomicReentrantLock {
    
    public AtomicLock() {
        super(LockAlgo.create(algoName, Utils.is64bit));
    }
    
    AtomicLock(String algo) {
        this(LockAlgo.create(algo, Utils.is64bit));
    }
    
    AtomicLock(LockAlgo cas) {
        super(cas);
    }

	void createReentrant() {
	}
	
	void waitForSignal() {
	}
	
	void releaseAllWait() {
	}
	
	void releaseAWait() {
	}
}
