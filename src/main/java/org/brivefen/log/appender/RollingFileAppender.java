/*
 * Plain-file appender whose appends go through the inherited size-check path under its own lock,
 * with a counter that numbers rolled chunks.
 */
package org.brivefen.log.appender;

import java.io.IOException;

import org.brivefen.log.LogfileListener;
import org.brivefen.utils.ALock;
import org.brivefen.utils.Utils;

 final class RollingFileAppender extends FileAppender{
	 
		 public static long FILE_THRESHOLD_LIMIT = AppenderProperties.FILE_THRESHOLD_LIMIT;	
		 
		 final ALock lock = Utils.getRentrantLock();
		 /**
		  * Chunk counter, starting at 1.
		  */
		 volatile int sizeFiles = 1;
		 
	 public RollingFileAppender(String fileName,LogfileListener lfl) throws IOException{
		 super(fileName,lfl);
	 }
	 
	public void append(String log) {
		super.appendCheck(lock,log);
	}
	
	int getChunkSize() {
		// Returns the current value, then increments: the first call gives 1 and the next gives 2.
		return sizeFiles++;
	}
	
	

}
