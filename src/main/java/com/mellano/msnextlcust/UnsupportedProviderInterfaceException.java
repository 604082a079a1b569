package com.mellano.msnextlcust;

/**
 * Exception to be thrown when a provider does not implement an interface at an invoked URI.
 */

public final class UnsupportedProviderInterfaceException extends ProviderException {
  /**
   * The key under which ProviderRegistry.Builder registers this exception among its built-ins. It
   * must differ from the other built-in codes.
   */
  private static final String CODE = "MSNEXTLCUST:PROVIDER_INTERFACE_UNSUPPORTED";
  private static final long serialVersionUID = -4676378677647518912L;

  public static String getExceptionCode() {
    return CODE;
  }

  public UnsupportedProviderInterfaceException(ProviderException other, ProviderException cause) {
    super(other, cause);
  }

  /**
   * ctor.
   * @param type provider type.
   * @param interfaceName interface name.
   * @param cause the exception thrown causing this exception.
   */
  public UnsupportedProviderInterfaceException(String type, String interfaceName, Throwable cause) {
    // Always reports HTTP status 501.
    super(501,
        CODE,
        String.format("Interface '%s' of provider '%s' not supported", interfaceName, type),
        cause);
  }

  /**
   * ctor.
   * @param type provider type.
   * @param interfaceName interface name.
   */
  public UnsupportedProviderInterfaceException(String type, String interfaceName) {
    // Same as the three-argument form with a null cause.
    this(type, interfaceName, null);
  }
}
