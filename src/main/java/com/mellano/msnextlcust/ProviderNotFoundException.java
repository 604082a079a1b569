package com.mellano.msnextlcust;

import java.net.URI;

/**
 * Exception to be thrown when no loaded provider answers a provider URI.
 */

public final class ProviderNotFoundException extends ProviderException {
  /**
   * The key under which ProviderRegistry.Builder registers this exception among its built-ins. It
   * must differ from the other built-in codes.
   */
  private static final String CODE = "MSNEXTLCUST:PROVIDER_NOT_FOUND";
  private static final long serialVersionUID = -1832259370466142907L;

  public static String getExceptionCode() {
    return CODE;
  }

  public ProviderNotFoundException(ProviderException other, ProviderException cause) {
    super(other, cause);
  }

  /**
   * ctor.
   * @param uri provider URI that no provider answers.
   */
  public ProviderNotFoundException(URI uri) {
    // Always reports HTTP status 404.
    super(404, CODE, String.format("Provider '%s' not found", uri), null);
  }
}
