/*
 * Wraps a MongoDB client session for try-with-resources: close commits the transaction unless
 * abort was called first, then closes the session, and a null session makes close and abort do
 * nothing. A commit failing with the unknown-commit-result label is retried without limit; any
 * other MongoException is logged and rethrown from close.
 */
package com.vallelia.jaws.billing.utils;

import com.mongodb.MongoException;
import com.mongodb.client.ClientSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SyncTransaction implements AutoCloseable {

	static final Logger logger = LoggerFactory.getLogger(SyncTransaction.class);

	final ClientSession session;
	boolean aborted = false;

	public SyncTransaction(ClientSession session) {
		this.session = session;
	}

	public ClientSession getClientSession() {
		return session;
	}
	
	@Override
	public void close() {
		if (session == null)
			return;
		if (!aborted)
			commitWithRetry();
		session.close();
	}

	public void abort() {
		if (session == null)
			return;
		aborted = true;
	}

	void commitWithRetry() {
		while (true) {
			try {
				session.commitTransaction();
				logger.info("Transaction committed");
				break;
			} catch (MongoException e) {
				// can retry commit
				if (e.hasErrorLabel(MongoException.UNKNOWN_TRANSACTION_COMMIT_RESULT_LABEL)) {
					logger.info("UnknownTransactionCommitResult, retrying " + "commit operation ...");
					continue;
				} else {
					logger.error("Exception during commit ...", e);
					throw e;
				}
			}
		}
	}

}
