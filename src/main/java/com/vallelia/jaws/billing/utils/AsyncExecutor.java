/*
 * Runs tasks on a fixed thread pool that is created lazily on the first execute, with threads
 * named from the given name. A shared fair lock, double-checked on exe, keeps racing callers from
 * building two pools. await drains the current pool and drops it, so a later execute builds a new
 * one. abort and close interrupt running tasks through shutdownNow and move state off RUNNING,
 * after which execute ignores every task.
 */
package com.vallelia.jaws.billing.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.brivefen.utils.ALock;
import org.brivefen.utils.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AsyncExecutor implements AutoCloseable {
  private final static ALock initLock = Utils.decorate(new ReentrantLock(true));

  static enum State {
    RUNNING, ABORTED, CLOSED;
  };

  final static Logger logger = LoggerFactory.getLogger(AsyncExecutor.class);

  final String name;
  final int size;

  public AsyncExecutor(String name) {
    this(name, BillingUtils.AS_THREAD_CNT);
  }

  public AsyncExecutor(String name, int size) {
    this.name = name;
    this.size = size;
  }

  boolean created = false;
  volatile ExecutorService exe = null;
  State state = State.RUNNING;

  public void execute(Runnable task) {
    // Rejected tasks are dropped silently: nothing is thrown and nothing is queued.
    if (state != State.RUNNING || task == null) return;

    createExe();
    exe.execute(task);
  }

  private void createExe() {
    // This fast path skips the lock once a pool exists; the lock is taken only while exe may still
    // be null.
    if (created || exe != null) return;

    try (final ALock lock = initLock.open()) {
      if (exe == null) {
        exe = Executors.newFixedThreadPool(size, new AsyncThreadFactory(name));
        created = true;
      }
    }
  }

  public void await() {
    // Lets queued tasks finish and polls until the pool terminates, then clears exe. state stays
    // RUNNING, so the next task creates a new pool.
    if (exe == null) return;
    exe.shutdown();
    try {
      while (!exe.awaitTermination(100, TimeUnit.MICROSECONDS));
    } catch (InterruptedException e) {
      logger.error("Error on asynctask await ", e);
    }
    exe = null;
    created = false;
  }

  public void abort() {
    state = State.ABORTED;
    shutdown();
  }

  @Override
  public void close() {
    state = State.CLOSED;
    shutdown();
  }

  /**
   * Clearing exe lets await return at once if it is called after abort or close.
   */
  void shutdown() {
    if (exe != null) {
      exe.shutdownNow();
      exe = null;
    }
  }
}
