package com.mellano.msnextlcust.example;

import com.mellano.msnextlcust.ProviderRegistry;
import com.mellano.msnextlcust.ProviderRegistryConfig;
import com.mellano.msnextlcust.example.GreeterProvider.Greeting;
import com.mellano.msnextlcust.stubs.ProviderRegistryServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.URI;

/**
 * Builds a registry from a JSON config file and calls "greeter" by URI, through a typed proxy, and
 * over http through the provider server stand-in.
 */
public final class Example {

  /** Client view of interface "Greeter". */
  public interface Greeter {
    Greeting hello(String name);
  }

  public static void main(String[] args) throws Exception {
    ProviderRegistryConfig config = new ObjectMapper().readValue(new File(args[0]), ProviderRegistryConfig.class);
    ProviderRegistry registry = ProviderRegistry.builder().withConfiguration(config).build();

    Object result = registry.invoke(URI.create("service://local/providers/v1/greeter/french/Greeter/hello"), "Ada");
    System.out.println("invoke: " + ((Greeting) result).text);

    Greeting greeting = registry.get(URI.create("service://local/providers/v1/greeter/main/Greeter"), Greeter.class).hello("Ada");
    System.out.println("proxy: " + greeting.text + " on " + greeting.day);

    try (ProviderRegistryServer server = new ProviderRegistryServer(registry, 0)) {
      URI uri = URI.create("http://127.0.0.1:" + server.getPort() + "/providers/v1/greeter/french/Greeter/hello");
      System.out.println("http: " + registry.invoke(uri, "Ada"));
    }
  }
}
