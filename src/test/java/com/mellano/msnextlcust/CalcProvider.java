/*
 * Test provider of type "calc" that the registry and HTTP tests create through its Factory. The
 * constructor registers one CalcImpl, whose annotated methods answer calls to interface "Calc".
 * Its load and init hooks append entries to an "events" list in the context, so tests can check
 * the order of the lifecycle calls.
 */
package com.mellano.msnextlcust;

import com.mellano.msnextlcust.spi.AbstractReflectionProvider;
import com.mellano.msnextlcust.spi.Provider;
import com.mellano.msnextlcust.spi.ProviderFactory;
import com.mellano.msnextlcust.spi.ProviderInterface;
import com.mellano.msnextlcust.spi.ProviderInterfaceMethod;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Test provider of type "calc" with interface "Calc". Its lifecycle calls are appended to the
 * context's "events" list, when there is one; a load that finds no registry in the context says so.
 */
public final class CalcProvider extends AbstractReflectionProvider {

  /** Client view of interface "Calc". */
  public interface Calc {
    /**
     * The proxy view lists only add and nextDay, so "fail" can be reached only by invoke with its
     * method URI.
     */
    Sum add(Terms terms);

    LocalDate nextDay(LocalDate day);
  }

  public static final class Terms {
    public int a;
    public int b;
  }

  public static final class Sum {
    public String instance;
    public int value;
  }

  /** Implementation of interface "Calc". */
  @ProviderInterface(name = "Calc")
  public final class CalcImpl {
    @ProviderInterfaceMethod
    public Sum add(Terms terms) {
      Sum sum = new Sum();
      // Carries the instance name so tests can see which configured instance answered, such as
      // "main" after a fallback.
      sum.instance = getInstance();
      sum.value = terms.a + terms.b;
      return sum;
    }

    @ProviderInterfaceMethod
    public LocalDate nextDay(LocalDate day) {
      return day.plusDays(1);
    }

    /**
     * Published as "fail" rather than under its Java name; its input string becomes the exception
     * code, with status 418, so tests can check how codes are rebuilt.
     */
    @ProviderInterfaceMethod(name = "fail")
    public void failWith(String code) {
      throw new ProviderException(418, code, "failed with " + code, null);
    }
  }

  /** Creates "calc" providers. */
  public static final class Factory implements ProviderFactory {
    @Override
    public Provider createProvider(String type, String instance, Map<String, Object> context, Map<String, Object> config) {
      return "calc".equals(type) ? new CalcProvider(type, instance, context, config) : null;
    }
  }

  CalcProvider(String type, String instance, Map<String, Object> context, Map<String, Object> config) {
    super(type, instance, context, config);
    registerInterfaces(new CalcImpl());
  }

  @SuppressWarnings("unchecked")
  private void event(String name) {
    // Does nothing when the context has no "events" entry; otherwise the list must accept add, and
    // entries read like "init:main".
    Optional.ofNullable((List<String>) getContext().get("events")).ifPresent(l -> l.add(name + ":" + getInstance()));
  }

  @Override
  public void providerLoad() {
    // Records "load" only if the registry is already in the context, under its class name, when
    // this provider loads.
    event(getContext().get(ProviderRegistry.class.getName()) instanceof ProviderRegistry ? "load" : "load without registry");
  }

  @Override
  public void providerInit() {
    event("init");
  }
}
