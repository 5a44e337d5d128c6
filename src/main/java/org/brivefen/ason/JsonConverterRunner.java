/*
 * Declares a no-argument action that may throw IOException, usable as a lambda.
 */
package org.brivefen.ason;

import java.io.IOException;

@FunctionalInterface
interface JsonConverterRunner {
	public void run() throws IOException;
}
