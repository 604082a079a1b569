package com.mellano.msnextlcust;

/**
 * Exception to be thrown when a provider does not support a method of an interface.
 */

public final class UnsupportedProviderInterfaceMethodException extends ProviderException {
  /**
   * The key under which ProviderRegistry.Builder registers this exception among its built-ins. It
   * must differ from the other built-in codes, including the interface-unsupported one.
   */
  private static final String CODE = "MSNEXTLCUST:PROVIDER_INTERFACE_METHOD_UNSUPPORTED";
  private static final long serialVersionUID = -4676378677647518912L;

  public static String getExceptionCode() {
    return CODE;
  }

  public UnsupportedProviderInterfaceMethodException(ProviderException other, ProviderException cause) {
    super(other, cause);
  }

  /**
   * ctor.
   * @param type provider type.
   * @param interfaceName the interface.
   * @param method the method.
   * @param cause the exception thrown causing this exception.
   */
  public UnsupportedProviderInterfaceMethodException(String type, String interfaceName,  String method, Throwable cause) {
    // Always reports HTTP status 501. The message names method, interface and provider type, in
    // that order.
    super(501,
        CODE,
        String.format("The method '%s' of interface '%s' of provider '%s' not supported", method, interfaceName, type),
        cause);
  }

  /**
   * ctor.
   * @param type provider type.
   * @param interfaceName the interface.
   * @param method the method.
   */
  public UnsupportedProviderInterfaceMethodException(String type, String interfaceName, String method) {
    // Same as the four-argument form with a null cause.
    this(type, interfaceName, method, null);
  }
}
