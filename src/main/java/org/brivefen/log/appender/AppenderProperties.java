/*
 * Holds the appender settings, read once from the environment when the class loads.
 */
package org.brivefen.log.appender;

import org.brivefen.utils.Env;

final class AppenderProperties {
	/**
	 * A rolling appender moves its file aside once it holds more than this many bytes
	 * (lightninglog.filesize, 10 MB by default).
	 */
	static long FILE_THRESHOLD_LIMIT = Long.parseLong(Env.getEnv("lightninglog.filesize", "10485760"));

	/**
	 * Not instantiable; the class only holds static settings.
	 */
	private AppenderProperties() {
	}
}
