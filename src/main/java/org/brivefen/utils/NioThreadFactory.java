/*
 * Names threads as the prefix plus a sequence number. The counter is static, so all factories
 * share one sequence, and each number also becomes that thread's hash code.
 */
package org.brivefen.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class NioThreadFactory implements ThreadFactory {
  final static AtomicInteger counter = new AtomicInteger(0);
  final String               prefix;

  public NioThreadFactory(String prefix) {
    super();
    this.prefix = prefix;
  }

  @Override
  public Thread newThread(Runnable r) {
    int id = counter.getAndIncrement();
    return new NioThread(r, prefix + id, id);
  }
}
