package com.mellano.msnextlcust;

import java.net.URI;
import java.util.Map;

/**
 * Performs the HTTP exchange of a remote provider call.
 */

public interface HttpDelegation {
  /**
   * Status and body of an HTTP exchange.
   */
  final class Response {
    private final int status;
    private final Object body;

    /**
     * ctor.
     * @param status HTTP status.
     * @param body JSON-read body, or the Throwable that ended the exchange.
     */
    public Response(int status, Object body) {
      this.status = status;
      this.body = body;
    }

    public int getStatus() {
      return status;
    }

    public Object getBody() {
      return body;
    }
  }

  /**
   * POSTs requestBody as JSON to uri. Failures are answered as a response, never thrown.
   * @param context registry context holding the ObjectMapper.
   * @param uri to post to.
   * @param headers to set on the request.
   * @param requestBody request body to post.
   * @return response.
   */
  Response doHttp(Map<String, Object> context, URI uri, Map<String, String> headers, Object requestBody);
}
