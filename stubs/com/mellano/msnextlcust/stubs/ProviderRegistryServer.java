/*
 * STAND-IN: a small HTTP server in place of the remote program that serves a ProviderRegistry over
 * HTTP, which is not part of this project. It answers the calls that HttpProviderInvoker POSTs, so
 * that http URIs can be tried and tested here. Compiled with the tests, never in the main jar.
 */
package com.mellano.msnextlcust.stubs;

import com.mellano.msnextlcust.ProviderException;
import com.mellano.msnextlcust.ProviderRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves a registry's providers over HTTP on 127.0.0.1: a POST to
 * {@code <uri-prefix>/v1/<type>/<instance>/<Interface>/<method>} is answered by the registry's
 * invoke of the same path under the service scheme.
 */

public final class ProviderRegistryServer implements AutoCloseable {
  private final ProviderRegistry registry;
  private final ObjectMapper mapper;
  private final HttpServer server;

  /**
   * Starts the server.
   * @param registry registry whose providers are served.
   * @param port port to bind, 0 for a free one.
   * @throws IOException the port cannot be bound.
   */
  public ProviderRegistryServer(ProviderRegistry registry, int port) throws IOException {
    this.registry = registry;
    this.mapper = (ObjectMapper) registry.getContext().get(ObjectMapper.class.getName());
    this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    this.server.createContext(registry.getUriPrefix(), this::handle);
    this.server.start();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    Object body;

    try {
      byte[] request = exchange.getRequestBody().readAllBytes();
      Object input = request.length == 0 ? null : mapper.readValue(request, Object.class);
      body = registry.invoke(URI.create("service://localhost" + exchange.getRequestURI().getRawPath()), input);
    } catch (ProviderException e) {
      status = e.getHttpStatus();
      body = error(e.getCode(), e.getMessage());
    } catch (Exception e) {
      status = ProviderException.getDefaultHttpStatus();
      body = error(null, e.getMessage());
    }

    byte[] response = mapper.writeValueAsBytes(body);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, response.length);

    try (OutputStream os = exchange.getResponseBody()) {
      os.write(response);
    }
  }

  private static Map<String, Object> error(String code, String message) {
    Map<String, Object> error = new HashMap<>();
    error.put("code", code);
    error.put("message", message);
    return error;
  }
}
