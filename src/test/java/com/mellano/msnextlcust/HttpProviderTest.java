/*
 * Serves the registry from ProviderRegistryTest on a free local port and calls it through client
 * registries built without a configuration, so the calls travel over HTTP. Parameterized tests
 * repeat each check for both HttpDelegation implementations. The checks cover raw invoke results,
 * typed proxies, rebuilding remote errors by code, a refused connection, and the headers an
 * HttpProcessor supplies.
 */
package com.mellano.msnextlcust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mellano.msnextlcust.CalcProvider.Calc;
import com.mellano.msnextlcust.stubs.ProviderRegistryServer;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.springframework.http.HttpHeaders;
import org.springframework.web.client.RestTemplate;

class HttpProviderTest {
  static ProviderRegistryServer server;
  static String base;

  @BeforeAll
  static void start() throws Exception {
    server = new ProviderRegistryServer(ProviderRegistryTest.registry(null), 0);
    // Ends in '/', so resolving a method name against it appends that name, e.g. "add" gives
    // ".../Calc/add"; without the slash, resolve would replace "Calc".
    base = "http://127.0.0.1:" + server.getPort() + "/providers/v1/calc/main/Calc/";
  }

  @AfterAll
  static void stop() {
    server.close();
  }

  static Stream<HttpDelegation> delegations() {
    return Stream.of(new URLConnectionHttpDelegation(), new RestTemplateHttpDelegation());
  }

  static ProviderRegistry client(HttpDelegation delegation) {
    return ProviderRegistry.builder().withHttpDelegation(delegation).build();
  }

  @ParameterizedTest
  @MethodSource("delegations")
  void invokesOverHttp(HttpDelegation delegation) {
    Object result = client(delegation).invoke(URI.create(base + "add"), Map.of("a", 2, "b", 3));
    // The remote answer comes back as a JSON-read map, not a Sum: 2 + 3 gives value 5, from
    // instance "main".
    assertEquals(Map.of("instance", "main", "value", 5), result);
  }

  @Test
  void proxiesOverHttp() {
    // The proxy converts each JSON reply to the method's return type; an empty Terms has a = b =
    // 0, so the sum is 0.
    Calc calc = ProviderRegistry.builder().build().get(URI.create(base), Calc.class);
    assertEquals(LocalDate.of(2027, 1, 1), calc.nextDay(LocalDate.of(2026, 12, 31)));
    assertEquals(0, calc.add(new CalcProvider.Terms()).value);
  }

  @ParameterizedTest
  @MethodSource("delegations")
  void rebuildsRemoteErrors(HttpDelegation delegation) throws IOException {
    ProviderRegistry client = ProviderRegistry.builder()
        .withHttpDelegation(delegation)
        .withException("TEST:KNOWN", ProviderIllegalArgumentException::new)
        .build();
    // Cut back to ".../providers/v1/" so that a type other than "calc" can be named.
    String root = base.replace("/calc/main/Calc/", "/");

    // The server answers 404 with the built-in not-found code, and the client rebuilds the typed
    // exception from that code.
    ProviderException e = assertThrows(ProviderNotFoundException.class,
        () -> client.invoke(URI.create(root + "none/main/Calc/add"), null));
    assertEquals(404, e.getHttpStatus());
    assertEquals(ProviderNotFoundException.getExceptionCode(), e.getCode());
    e = assertThrows(UnsupportedProviderInterfaceMethodException.class, () -> client.invoke(URI.create(base + "nope"), null));
    assertEquals(501, e.getHttpStatus());

    // TEST:KNOWN maps to ProviderIllegalArgumentException, yet the result keeps the remote status
    // 418 and message, because the (other, cause) constructor copies them instead of setting 400.
    e = assertThrows(ProviderIllegalArgumentException.class, () -> client.invoke(URI.create(base + "fail"), "TEST:KNOWN"));
    assertEquals(List.of(418, "TEST:KNOWN", "failed with TEST:KNOWN"), List.of(e.getHttpStatus(), e.getCode(), e.getMessage()));
    // An unregistered code leaves a plain ProviderException.
    e = assertThrows(ProviderException.class, () -> client.invoke(URI.create(base + "fail"), "TEST:OTHER"));
    assertEquals(List.of(ProviderException.class, 418, "TEST:OTHER"), List.of(e.getClass(), e.getHttpStatus(), e.getCode()));

    int closed;
    // Binds a free port and closes the socket right away, so the call below finds no listener
    // there.
    try (ServerSocket socket = new ServerSocket(0)) {
      closed = socket.getLocalPort();
    }
    e = assertThrows(ProviderException.class,
        () -> client.invoke(URI.create("http://127.0.0.1:" + closed + "/providers/v1/calc/main/Calc/add"), null));
    assertEquals(ProviderException.getDefaultHttpStatus(), e.getHttpStatus());
    // Depending on the delegation, the ConnectException is either the cause itself or wrapped one
    // level deeper.
    Throwable cause = e.getCause() instanceof ConnectException ? e.getCause() : e.getCause().getCause();
    assertInstanceOf(ConnectException.class, cause);
  }

  static HttpHeaders sentHeaders(HttpProcessor processor) {
    HttpHeaders sent = new HttpHeaders();
    RestTemplate template = new RestTemplate();
    // Copies the outgoing request's headers into sent before passing the request on.
    template.getInterceptors().add((request, body, execution) -> {
      sent.putAll(request.getHeaders());
      return execution.execute(request, body);
    });
    ProviderRegistry.builder()
        .withHttpDelegation(new RestTemplateHttpDelegation(template))
        .withHttpProcessor(processor)
        .build()
        .get(URI.create(base), Calc.class)
        .nextDay(LocalDate.of(2026, 1, 1));
    return sent;
  }

  @Test
  void sendsTheProcessorsHeaders() {
    HttpHeaders sent = sentHeaders(new HttpProcessor() {
      @Override
      public Map<String, String> getHeaders(Map<String, Object> context, URI uri) {
        return Map.of("Content-Type", "application/json", "X-Call", uri.getPath());
      }
    });
    // The processor is given the resolved method URI, so X-Call holds the path ending in
    // "nextDay".
    assertEquals(List.of("/providers/v1/calc/main/Calc/nextDay"), sent.get("X-Call"));
    // With a null processor, the test expects the default JSON Content-Type and Accept headers.
    sent = sentHeaders(null);
    assertEquals(List.of("application/json"), sent.get("Accept"));
    assertEquals(List.of("application/json"), sent.get("Content-Type"));
  }
}
