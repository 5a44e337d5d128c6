/*
 * Runs a list of SyncTasks in parallel and reports once when all have ended. Each task counts down
 * a latch sized to the list. The thread running task 0 then waits on that latch, shuts the pool
 * down and passes the collected errors to the listener. In blocking mode task 0 runs on the
 * caller's thread, so run returns only after that report.
 */
package com.vallelia.jaws.billing.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SyncTaskExecutor {

	static final Logger logger = LoggerFactory.getLogger(SyncTaskExecutor.class);

	final AsyncListener listener;
	final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
	volatile CountDownLatch barrier;

	public SyncTaskExecutor(AsyncListener listener) {
		this.listener = listener;
	}

	ExecutorService threads = null;

	public void run(final List<SyncTask> tasks) throws HttpResponseException {
		run(tasks, true);
	}

	public void run(final List<SyncTask> tasks, boolean blocking) throws HttpResponseException {
		final int size = tasks.size();
		if (size == 0) {
			return;
		}
		errors.clear();
		// With 4 tasks in blocking mode, a pool of 3 runs tasks 1 to 3 and the caller runs task 0.
		// In non-blocking mode a pool of 4 runs all of them.
		final int start = blocking ? 1 : 0;
		final int tcount = blocking ? size - 1 : size;
		barrier = new CountDownLatch(tasks.size());
		if (tcount > 0) {
			threads = Executors.newFixedThreadPool(tcount);

			for (int taskIdx = start; taskIdx < size; taskIdx++) {
				final int taskId = taskIdx;
				final SyncTask task = tasks.get(taskIdx);
				threads.execute(() -> {
					try {
						runATask(task, taskId == 0);
					} catch (HttpResponseException e) {
						logger.error("Error on thread", e);
					}
				});
			}

		}

		if (blocking) {
			runATask(tasks.get(0), true);
		}
	}

	void waitAndFinish() throws HttpResponseException {
		try {
			barrier.await();
		} catch (InterruptedException e) {
			errors.add(e);
		}
		if (threads != null) {
			threads.shutdownNow();
			threads = null;
		}
		listener.onFinish(Collections.unmodifiableList(errors));
	}

	void runATask(SyncTask task, boolean finish) throws HttpResponseException {
		Thread currentThread = Thread.currentThread();
		// Only threads not named main are renamed.
		if (!"main".equals(currentThread.getName())) {
			currentThread.setName(task.getName());
		}
		listener.onStart();
		try {
			task.run();
		} catch (Throwable e) {
			errors.add(e);
		} finally {
			barrier.countDown();
			if (finish)
				waitAndFinish();
		}
	}

}
