package com.mellano.msnextlcust;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Handler of provider proxies: each interface method invokes the provider method of the same name.
 */

final class ProviderInvocationHandler implements InvocationHandler {
  private final AbstractProviderInvoker invoker;
  private final ObjectMapper mapper;

  /**
   * ctor.
   * @param invoker invoker of the provider interface.
   * @param mapper converts results to the methods' return types.
   */
  ProviderInvocationHandler(AbstractProviderInvoker invoker, ObjectMapper mapper) {
    this.invoker = invoker;
    this.mapper = mapper;
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) {
    // toString, equals and hashCode are the only Object methods a proxy hands over.
    if (method.getDeclaringClass() == Object.class) {
      switch (method.getName()) {
        case "equals":
          return proxy == args[0];
        case "hashCode":
          return System.identityHashCode(proxy);
        default:
          return String.format("%s@%x", proxy.getClass().getInterfaces()[0].getName(), System.identityHashCode(proxy));
      }
    }

    Object result = invoker.invoke(method.getName(), (args == null || args.length == 0) ? null : args[0]);
    return mapper.convertValue(result, mapper.constructType(method.getGenericReturnType()));
  }
}
