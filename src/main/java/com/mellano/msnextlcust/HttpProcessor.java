package com.mellano.msnextlcust;

import java.net.URI;
import java.util.Map;

/**
 * Gives what a remote provider call needs besides its body. Implementations override only what
 * they need.
 */

public interface HttpProcessor {
  /**
   * Returns the request headers of a call.
   * @param context registry context.
   * @param uri method URI called.
   * @return headers to send, by default JSON content type and accept.
   */
  default Map<String, String> getHeaders(Map<String, Object> context, URI uri) {
    return Map.of("Content-Type", "application/json", "Accept", "application/json");
  }
}
