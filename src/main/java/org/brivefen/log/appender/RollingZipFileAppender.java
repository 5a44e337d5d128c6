/*
 * Zip variant of the rolling appender: appends are serialized by a per-instance lock, and each
 * rolled chunk gets the next number from a counter.
 */
package org.brivefen.log.appender;

import java.io.IOException;

import org.brivefen.log.LogfileListener;
import org.brivefen.utils.ALock;
import org.brivefen.utils.Utils;

final class RollingZipFileAppender extends ZipFileAppender{
	 
	 final ALock lock = Utils.getRentrantLock();
	 volatile int sizeFiles = 1;
		 
	 public RollingZipFileAppender(String fileName,LogfileListener lfl) throws IOException{
		 super(fileName,lfl);
	 }
	 
	@Override
	public void append(String log) {
		super.appendCheck(lock, log);
	}

	int getChunkSize() {
		// Post-increment, so chunks are numbered 1, 2, 3, … in call order.
		return sizeFiles++;
	}

}
