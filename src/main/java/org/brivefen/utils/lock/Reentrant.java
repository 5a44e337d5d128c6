/*
 * Counts holds: acquire succeeds only for its owner thread, and release reports when the count
 * reaches zero.
 */
package org.brivefen.utils.lock;

interface Reentrant {
	boolean acquire();
	boolean release();
}
