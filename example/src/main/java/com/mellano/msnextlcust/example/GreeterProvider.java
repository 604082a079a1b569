package com.mellano.msnextlcust.example;

import com.mellano.msnextlcust.spi.AbstractReflectionProvider;
import com.mellano.msnextlcust.spi.Provider;
import com.mellano.msnextlcust.spi.ProviderFactory;
import com.mellano.msnextlcust.spi.ProviderInterface;
import com.mellano.msnextlcust.spi.ProviderInterfaceMethod;

import java.time.LocalDate;
import java.util.Map;

/**
 * Provider of type "greeter": interface "Greeter", method "hello", greeting as its instance's
 * "greeting" property says.
 */
public final class GreeterProvider extends AbstractReflectionProvider {

  /** The greeting returned by "hello". */
  public static final class Greeting {
    public String text;
    public LocalDate day;
  }

  /** Implementation of interface "Greeter". */
  @ProviderInterface(name = "Greeter")
  public final class GreeterImpl {
    @ProviderInterfaceMethod
    public Greeting hello(String name) {
      Greeting greeting = new Greeting();
      greeting.text = getConfig().get("greeting") + ", " + name;
      greeting.day = LocalDate.now();
      return greeting;
    }
  }

  /** Creates "greeter" providers; found through META-INF/services. */
  public static final class Factory implements ProviderFactory {
    @Override
    public Provider createProvider(String type, String instance, Map<String, Object> context, Map<String, Object> config) {
      return "greeter".equals(type) ? new GreeterProvider(type, instance, context, config) : null;
    }
  }

  GreeterProvider(String type, String instance, Map<String, Object> context, Map<String, Object> config) {
    super(type, instance, context, config);
    registerInterfaces(new GreeterImpl());
  }
}
