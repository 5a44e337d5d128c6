/*
 * Callback pair for asynchronous work; onFinish receives the collected throwables and may raise an
 * HttpResponseException.
 */
package com.vallelia.jaws.billing.utils;

import java.util.List;

public interface AsyncListener {
  void onStart();
  void onFinish(List<Throwable> exceptions) throws HttpResponseException;
}
