/*
 * Tests a ProviderRegistry built from one JSON configuration with three "calc" instances: "main"
 * with a property, "other", and the disabled "off". The tests cover lifecycle order and config
 * equality, default-instance fallback, the exceptions for unknown providers and malformed URIs,
 * and typed proxies.
 */
package com.mellano.msnextlcust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mellano.msnextlcust.CalcProvider.Calc;
import com.mellano.msnextlcust.CalcProvider.Sum;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ProviderRegistryTest {
  static final String JSON = "{\"uri-prefix\": \"/providers\", \"default-instance\": \"main\", \"instances\": {\"calc\": {"
      + "\"main\": {\"properties\": {\"k\": \"v\"}}, \"other\": {}, \"off\": {\"disabled\": true}}}}";

  /**
   * Tests pass a null context here, and HttpProviderTest serves this same registry.
   */
  static ProviderRegistry registry(Map<String, Object> context) throws Exception {
    return ProviderRegistry.builder()
        .withConfiguration(new ObjectMapper().readValue(JSON, ProviderRegistryConfig.class))
        .withContext(context)
        .build();
  }

  static Sum add(ProviderRegistry registry, String uri) {
    // A local invoke returns the provider's own Sum, so the cast holds; over HTTP the same call
    // yields a map.
    return (Sum) registry.invoke(URI.create(uri), Map.of("a", 2, "b", 3));
  }

  @Test
  void buildsFromJsonOrBuilderLoadingAllBeforeInit() throws Exception {
    List<String> events = new ArrayList<>();
    ProviderRegistry registry = registry(Map.of("events", events));
    // The registry stores itself in its context under its class name, which CalcProvider looks for
    // at load.
    assertSame(registry, registry.getContext().get(ProviderRegistry.class.getName()));
    // Four events, both loads before both inits; each pair is sorted so the test does not depend
    // on the order between instances, and the disabled "off" adds none.
    assertEquals(List.of("init:main", "init:other"), events.subList(2, 4).stream().sorted().toList());
    assertEquals(List.of("load:main", "load:other"), events.subList(0, 2).stream().sorted().toList());

    // The four-argument addInstance marks the instance disabled, and the equality check below
    // requires this config to equal the one read from JSON.
    ProviderRegistryConfig built = ProviderRegistryConfig.builder()
        .withUriPrefix("/providers")
        .withDefaultInstance("main")
        .addInstance("calc", "main", Map.of("k", "v"))
        .addInstance("calc", "other", null)
        .addInstance("calc", "off", true, null)
        .build();
    assertEquals(new ObjectMapper().readValue(JSON, ProviderRegistryConfig.class), built);

    ProviderRegistryConfig unknown = ProviderRegistryConfig.builder().addInstance("nope", "main", null).build();
    // A type that no factory creates fails at build with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> ProviderRegistry.builder().withConfiguration(unknown).build());
  }

  @Test
  void invokesByServiceUriFallingBackToDefaultInstance() throws Exception {
    ProviderRegistry registry = registry(null);
    Sum sum = add(registry, "service://x/providers/v1/calc/other/Calc/add");
    assertEquals("other", sum.instance);
    assertEquals(5, sum.value);
    // An unknown instance and the disabled "off" both fall back to default-instance "main".
    assertEquals("main", add(registry, "service://x/providers/v1/calc/unknown/Calc/add").instance);
    assertEquals("main", add(registry, "service://x/providers/v1/calc/off/Calc/add").instance);
  }

  @Test
  void refusesUnknownProvidersAndIllegalUris() throws Exception {
    ProviderRegistry registry = registry(null);
    assertThrows(ProviderNotFoundException.class, () -> add(registry, "service://x/providers/v1/none/main/Calc/add"));
    assertThrows(UnsupportedProviderInterfaceException.class, () -> add(registry, "service://x/providers/v1/calc/main/Nope/add"));
    assertThrows(UnsupportedProviderInterfaceMethodException.class, () -> add(registry, "service://x/providers/v1/calc/main/Calc/nope"));
    // Each URI breaks one rule: no method after the interface, a prefix other than "/providers",
    // version v2 instead of v1, or a scheme other than service; the URI serves as the failure
    // message.
    for (String uri : List.of("service://x/providers/v1/calc/main/Calc/",
        "service://x/other/v1/calc/main/Calc/add",
        "service://x/providers/v2/calc/main/Calc/add",
        "ftp://x/providers/v1/calc/main/Calc/add")) {
      assertThrows(ProviderIllegalArgumentException.class, () -> add(registry, uri), uri);
    }
  }

  @Test
  void proxiesReturnTypedResults() throws Exception {
    ProviderRegistry registry = registry(null);
    Calc calc = registry.get(URI.create("service://x/providers/v1/calc/main/Calc"), Calc.class);
    CalcProvider.Terms terms = new CalcProvider.Terms();
    terms.a = 1;
    terms.b = 2;
    assertEquals(3, calc.add(terms).value);
    assertEquals(LocalDate.of(2027, 1, 1), calc.nextDay(LocalDate.of(2026, 12, 31)));
    // A URI that already names a method is refused when a proxy is requested.
    assertThrows(ProviderIllegalArgumentException.class,
        () -> registry.get(URI.create("service://x/providers/v1/calc/main/Calc/add"), Calc.class));
  }
}
