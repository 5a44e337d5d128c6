/*
 * Checked exception carrying an HTTP status code. Only the message-and-code constructor sets the
 * code; the other constructors leave getResponseCode returning 0.
 */
package com.vallelia.jaws.billing.utils;

public class HttpResponseException extends Exception {
  private static final long serialVersionUID = -2435293470136036366L;

  int responseCode;

  public HttpResponseException() {
    super();
  }

  public HttpResponseException(String message, int responseCode) {
    super(message);
    this.responseCode = responseCode;
  }

  public HttpResponseException(Throwable cause) {
    super(cause);
  }

  public HttpResponseException(String message, Throwable cause) {
    super(message, cause);
  }

  public int getResponseCode() {
    return responseCode;
  }
}
