/*
 * Contract for a job that runs once against a configuration.
 */
package com.vallelia.jaws.billing.sync;

import com.vallelia.jaws.billing.pojo.Configuration;

@FunctionalInterface
public interface Synchronizer {

	public void sync(Configuration configuration);
}
