/*
 * Lets code react when a log file rolls over, receiving the reason and the path the old file was
 * moved to.
 */
package org.brivefen.log;

import java.nio.file.Path;

/**
 * Told each time an appender moves its log file aside to archived and starts a new one.
 */
public interface LogfileListener {
	void rolledOver(RolloverEvent event, Path archived);
}
