/*
 * A named unit of work that SyncTaskExecutor runs in parallel.
 */
package com.vallelia.jaws.billing.utils;

public interface SyncTask {

	void run() throws HttpResponseException;

	String getName();
}
