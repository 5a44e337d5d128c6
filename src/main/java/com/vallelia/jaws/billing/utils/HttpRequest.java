/*
 * Performs HTTP GET requests with optional headers and the configured timeouts, and returns the
 * whole response body as one string. When the configured protocol is https, loading the class
 * installs a default TLS socket factory for all HttpsURLConnections. A failure there aborts class
 * initialization. A non-200 status becomes an HttpResponseException that carries the code, and so
 * does a 401 reported as an IOException. Other failures are logged and wrapped in
 * IllegalStateException.
 */
package com.vallelia.jaws.billing.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.brivefen.utils.NullCheck;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRequest {
  static Logger logger = LoggerFactory.getLogger(HttpRequest.class);
  static {
    if (BillingUtils.HTTP_PROTOCOL.equalsIgnoreCase("https")) {
      try {
        // default trust managers and hostname verification
        SSLContext sc = SSLContext.getInstance("TLS");
        // Null key and trust managers make the JDK use its default ones.
        sc.init(null, null, new SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
      } catch (Exception e) {
        logger.error("Error initializing http client:", e);
        throw new IllegalStateException(e);
      }
    }
  }

  public String get(String urlStr) throws HttpResponseException {
    return get(urlStr, null);
  }

  public String get(String urlStr, Map<String, String> headers) throws HttpResponseException {
    try {
      StringBuffer content = new StringBuffer();
      logger.debug("Making Request GET {}", urlStr);

      final Instant start = Instant.now();
      URL url = new URL(urlStr);
      HttpURLConnection con = (HttpURLConnection) url.openConnection();
      // The wrapper disconnects the connection when the block exits, including on exceptions.
      try (final AutoCloseable c = wrap(con)) {
        con.setRequestMethod("GET");
        if (!NullCheck.isNullOrEmpty(headers)) {
          Set<Entry<String, String>> entrySet = headers.entrySet();
          for (Entry<String, String> entry : entrySet)
            con.setRequestProperty(entry.getKey(), entry.getValue());
        }
        // Timeouts must be set before getResponseCode, which opens the connection.
        con.setConnectTimeout(BillingUtils.HTTP_CONN_TIMEOUT);
        con.setReadTimeout(BillingUtils.HTTP_READ_TIMEOUT);
        int responseCode = con.getResponseCode();
        final Instant finish = Instant.now();
        // Covers connecting and reading the status only, not reading the body.
        final long dur = Duration.between(start, finish).toMillis();
        // For statuses of 400 and up, HttpURLConnection.getInputStream throws, so those reach the
        // IOException branch rather than the status check below.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
          String inputLine;
          // readLine strips line terminators, so body lines are joined without newlines.
          while ((inputLine = in.readLine()) != null)
            content.append(inputLine);
        }
        logger.debug("Request {} responce code {} contentlen {} time taken in millisecs {}", urlStr, responseCode,
            content.length(), dur);
        if (responseCode != 200) {
          logger.error("Request {} Error responce {}", urlStr, content.toString());
          throw new HttpResponseException("Http GET request " + urlStr + " response code " + responseCode, responseCode);
        }
      }
      return content.toString();
    } catch (HttpResponseException e) {
      // Rethrown here so the generic Exception branch does not wrap it.
      throw e;
    } catch (IOException e) {
      // Only a 401 is recovered from the JDK's message text; statuses such as 500 end up as
      // IllegalStateException.
      if (e.getMessage().contains("Server returned HTTP response code: 401")) {
        throw new HttpResponseException("Server returned HTTP response code: 401 for URL: " + urlStr, 401);
      } else {
        logger.error("Error making http requests:" + urlStr, e);
        throw new IllegalStateException(e);
      }
    } catch (Exception e) {
      logger.error("Error making http requests:" + urlStr, e);
      throw new IllegalStateException(e);
    }
  }

  AutoCloseable wrap(HttpURLConnection con) {
    return new AutoCloseable() {
      @Override
      public void close() throws Exception {
        con.disconnect();
      }
    };
  }
}
