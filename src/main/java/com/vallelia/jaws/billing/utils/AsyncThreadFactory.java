/*
 * Names each new thread as the prefix followed by a number.
 */
package com.vallelia.jaws.billing.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class AsyncThreadFactory implements ThreadFactory {
  /**
   * The counter is static, so numbering continues across all factories: a second prefix starts
   * where the first stopped, not at 0.
   */
  static final AtomicInteger counter = new AtomicInteger(0);

  final String prefix;

  public AsyncThreadFactory(String prefix) {
    this.prefix = prefix;
  }

  @Override
  public Thread newThread(Runnable runnable) {
    final int id = counter.getAndIncrement();
    return new Thread(runnable, prefix + id);
  }
}
