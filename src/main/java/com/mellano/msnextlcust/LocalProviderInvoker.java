package com.mellano.msnextlcust;

import com.mellano.msnextlcust.spi.Provider;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

/**
 * Invokes an interface of a provider loaded in this registry.
 */

final class LocalProviderInvoker extends AbstractProviderInvoker {
  private final Provider provider;
  private final String interfaceName;

  /**
   * ctor.
   * @param exceptionRegistry functions rebuilding provider exceptions, keyed by code.
   * @param provider loaded provider.
   * @param interfaceName interface of the provider.
   * @param mapper registry mapper; the provider converts the input itself.
   */
  LocalProviderInvoker(Map<String, ProviderException.Reconstruct> exceptionRegistry,
      Provider provider,
      String interfaceName,
      ObjectMapper mapper) {
    super(exceptionRegistry);
    this.provider = provider;
    this.interfaceName = interfaceName;
  }

  @Override
  public Object invoke(String method, Object input) {
    return provider.invoke(interfaceName, method, input);
  }
}
