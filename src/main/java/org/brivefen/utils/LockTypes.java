/*
 * Chooses a lock implementation by name: wf gives the wait-free atomic locks, lf the default
 * atomic ones, and jv a decorated fair ReentrantLock, which it also returns from get(). Each call
 * creates a new lock.
 */
package org.brivefen.utils;

import java.util.concurrent.locks.ReentrantLock;

import org.brivefen.utils.lock.AtomicLock;
import org.brivefen.utils.lock.AtomicReentrantLock;
import org.brivefen.utils.lock.AtomicWFLock;
import org.brivefen.utils.lock.AtomicWFReentrantLock;

enum LockTypes {
  wf {
    @Override
    ALock getReentrant() {
      return new AtomicWFReentrantLock();
    }

    @Override
    ALock get() {
      return new AtomicWFLock();
    }
  },
  lf,
  jv {
    @Override
    ALock getReentrant() {
      return Utils.decorate(new ReentrantLock(true));
    }

    @Override
    ALock get() {
      return getReentrant();
    }
  };
  ALock getReentrant() {
    return new AtomicReentrantLock();
  }

  ALock get() {
    return new AtomicLock();
  }

  static LockTypes get(final String type) {
    // Names match case-insensitively; null, empty or unknown input prints a notice and falls back
    // to lf.
    if (!NullCheck.isNullOrEmpty(type)) for (LockTypes lt : values()) {
      if (type.equalsIgnoreCase(lt.name())) return lt;
    }
    System.out.println("Unknown system parameter(brivefen.lock) value '" + type + "' Specified , known value 'jv' - java reentrant lock, 'lf' - Lock free lock, 'wf' - Wait free lock default to lf!");
    return lf;
  }
}
