package com.mellano.msnextlcust;

/**
 * Exception to be thrown for an illegal argument, such as a malformed provider URI.
 */

public final class ProviderIllegalArgumentException extends ProviderException {
  /**
   * The key under which ProviderRegistry.Builder registers this exception among its built-ins. It
   * must differ from the other built-in codes.
   */
  private static final String CODE = "MSNEXTLCUST:PROVIDER_ILLEGAL_ARGUMENT";
  private static final long serialVersionUID = 2217645083925563021L;

  public static String getExceptionCode() {
    return CODE;
  }

  public ProviderIllegalArgumentException(ProviderException other, ProviderException cause) {
    super(other, cause);
  }

  /**
   * ctor.
   * @param message what is illegal.
   */
  public ProviderIllegalArgumentException(String message) {
    // Always reports HTTP status 400.
    super(400, CODE, message, null);
  }

  /**
   * ctor.
   * @param cause the exception thrown causing this exception; its message is this one's.
   */
  public ProviderIllegalArgumentException(Throwable cause) {
    super(400, CODE, cause.getMessage(), cause);
  }
}
