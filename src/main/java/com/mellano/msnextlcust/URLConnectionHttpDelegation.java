/*
 * Sends a POST with a JSON body over an HttpURLConnection and turns the reply into a
 * status-plus-body response. The connection comes from a function given to the constructor, or by
 * default is opened from the URI's URL. The body is written and read with the ObjectMapper stored
 * in the context under its class name. Any I/O or runtime failure becomes a response with the
 * default provider HTTP status and the exception as its body.
 */
package com.mellano.msnextlcust;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * provider delegation using HttpURLConnection.
 */

public final class URLConnectionHttpDelegation implements HttpDelegation {
  private final BiFunction<Map<String, Object>, URI, HttpURLConnection> createUrlConnection;
  /**
   * ctor.
   * @param createUrlConnection creates the connection for context and uri.
   */
  public URLConnectionHttpDelegation(BiFunction<Map<String, Object>, URI, HttpURLConnection> createUrlConnection) {
    this.createUrlConnection = createUrlConnection;
  }

  /**
   * Default ctor.
   */
  public URLConnectionHttpDelegation() {
    this((context, uri) -> {
      try {
        return (HttpURLConnection) uri.toURL().openConnection();
      } catch (IOException e) {
        // The checked exception is wrapped to fit BiFunction; doHttp catches it as a
        // RuntimeException and returns it as an error response.
        throw new UncheckedIOException(e);
      }
    });
  }
  /**
   * Returns the class name.
   * @return the class name.
   */
  @Override
  public String toString() {
    return getClass().getName();
  }

  @Override
  public HttpDelegation.Response doHttp(Map<String, Object> context,
      URI uri,
      Map<String, String> headers,
      Object requestBody) {
    try {
      ObjectMapper mapper = (ObjectMapper) context.get(ObjectMapper.class.getName());
      HttpURLConnection connection = this.createUrlConnection.apply(context, uri);

      try {
        headers.entrySet().forEach(e -> connection.setRequestProperty(e.getKey(), e.getValue()));
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setDoInput(true);

        try (OutputStream os = connection.getOutputStream()) {
          mapper.writeValue(os, requestBody);
        }

        // Reading the status first makes the request complete, so the error stream can be checked
        // afterwards.
        connection.getResponseCode();

        // error responses carry their body in the error stream
        InputStream errorStream = connection.getErrorStream();
        try (InputStream in = errorStream != null ? errorStream : connection.getInputStream()) {
          return new HttpDelegation.Response(connection.getResponseCode(),
              mapper.readValue(in, Object.class));
        }
      } finally {
        // Runs even when writing or parsing fails, before the outer catch builds the error
        // response.
        connection.disconnect();
      }
    } catch (IOException | RuntimeException e) {
      return new HttpDelegation.Response(ProviderException.getDefaultHttpStatus(), e);
    }
  }
}
