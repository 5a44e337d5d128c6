/*
 * Log sink contract: append text, roll over, report last modification, and close.
 */
package org.brivefen.log;

public interface Appender extends AutoCloseable {

	void append(String log);
	
	void rollover(long sizeFiles);
	
	long lastModified();
	
	
}
