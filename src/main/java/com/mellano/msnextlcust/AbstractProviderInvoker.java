package com.mellano.msnextlcust;

import java.util.Map;

/**
 * Base of the invokers that carry a call to a local or remote provider.
 */

abstract class AbstractProviderInvoker {
  private final Map<String, ProviderException.Reconstruct> exceptionRegistry;

  /**
   * ctor.
   * @param exceptionRegistry functions rebuilding provider exceptions, keyed by code.
   */
  protected AbstractProviderInvoker(Map<String, ProviderException.Reconstruct> exceptionRegistry) {
    this.exceptionRegistry = exceptionRegistry;
  }

  protected Map<String, ProviderException.Reconstruct> getExceptionRegistry() {
    return exceptionRegistry;
  }

  /**
   * Invokes a provider method.
   * @param method method name.
   * @param input single input arg.
   * @return method output.
   */
  public abstract Object invoke(String method, Object input);
}
