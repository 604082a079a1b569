package com.mellano.msnextlcust;

import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

/**
 * Invokes a provider of a remote registry by POSTing the call as JSON.
 */

final class HttpProviderInvoker extends AbstractProviderInvoker {
  private final Map<String, Object> context;
  private final HttpDelegation httpDelegation;
  private final HttpProcessor httpProcessor;
  private final URI uri;

  /**
   * ctor.
   * @param exceptionRegistry functions rebuilding provider exceptions, keyed by code.
   * @param context registry context, passed to the delegation.
   * @param httpDelegation performs the exchange.
   * @param httpProcessor gives the request headers.
   * @param uri interface URI ending in '/', or method URI.
   */
  HttpProviderInvoker(Map<String, ProviderException.Reconstruct> exceptionRegistry,
      Map<String, Object> context,
      HttpDelegation httpDelegation,
      HttpProcessor httpProcessor,
      URI uri) {
    super(exceptionRegistry);
    this.context = context;
    this.httpDelegation = httpDelegation;
    this.httpProcessor = httpProcessor;
    this.uri = uri;
  }

  /**
   * POSTs input to the method URI.
   * @param method method name, resolved against the URI.
   * @param input single input arg.
   * @return body of a 2xx response.
   * @throws ProviderException rebuilt from the error body's code, or carrying the delegation's
   * failure as cause.
   */
  @Override
  public Object invoke(String method, Object input) {
    URI methodURI = uri.resolve(method);
    HttpDelegation.Response response =
        httpDelegation.doHttp(context, methodURI, httpProcessor.getHeaders(context, methodURI), input);

    if (response.getStatus() >= 200 && response.getStatus() < 300) {
      return response.getBody();
    }

    if (response.getBody() instanceof Throwable) {
      Throwable cause = (Throwable) response.getBody();
      throw new ProviderException(response.getStatus(), null, cause.getMessage(), cause);
    }

    Map<?, ?> error = response.getBody() instanceof Map ? (Map<?, ?>) response.getBody() : Collections.emptyMap();
    String code = (String) error.get("code");
    ProviderException plain =
        new ProviderException(response.getStatus(), code, (String) error.get("message"), null);
    // An unknown code leaves the plain exception as it is.
    throw Optional.ofNullable(code)
        .map(getExceptionRegistry()::get)
        .map(f -> f.reconstruct(plain, null))
        .orElse(plain);
  }
}
