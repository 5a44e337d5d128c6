/*
 * Daemon thread whose hash code is the id it is given and whose uncaught exceptions go to
 * Utils.uncaughtExceptionHandler; equality stays identity.
 */
package org.brivefen.utils;

final class NioThread extends Thread {
  final int hc;

  public NioThread(Runnable target, String name, int id) {
    super(target, name);
    this.hc = id;
    setUncaughtExceptionHandler(Utils.uncaughtExceptionHandler);
    setDaemon(true);
  }

  @Override
  public int hashCode() {
    return hc;
  }

  @Override
  public boolean equals(Object obj) {
    return super.equals(obj);
  }
}
