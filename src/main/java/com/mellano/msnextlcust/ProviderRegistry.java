package com.mellano.msnextlcust;

import com.mellano.msnextlcust.spi.Provider;
import com.mellano.msnextlcust.spi.ProviderFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ProviderRegistry registry
 * registry of configured providers. returns provider proxies and invokes provider methods by URI.
 */

public final class ProviderRegistry {
  private static final Logger logger = LoggerFactory.getLogger(ProviderRegistry.class);
  /**
   * Used when the builder is given no HttpProcessor. It is an empty anonymous implementation, so
   * it has only the interface's default behaviour.
   */
  private static final HttpProcessor DEFAULT_HTTP_PROCESSOR = new HttpProcessor(){};
  /**
   * Matches "/<version>/<type>/<instance>/<interface>/<method>" once the prefix is stripped. The
   * method segment is optional but the slash before it is not. So "/v1/calc/main/Math/" gives a
   * null method, while "/v1/calc/main/Math" does not match at all.
   */
  private static final Pattern PROVIDER_PATTERN =
      Pattern.compile("^/(?<version>[^/]+)/(?<type>[^/]+)/(?<instance>[^/]+)/(?<interface>[^/]+)/(?<method>[^/]+)?$");
  /**
   * The only version segment parseURI accepts.
   */
  private static final String VERSION = "v1";

  /**
   * <pre>
   * returns fixed URI normalized with trailing '/'.
   * </pre>
   * @param uri uri to normalize.
   * @return uri with an ending '/', or 'uri' itself if null or already ending with '/'.
   * @throws ProviderIllegalArgumentException invalid normalized URI.
   */
  protected URI fixupURI(URI uri) {
    try {
      // Null URIs and paths already ending in '/' are returned unchanged, and a null path counts
      // as empty. For example, path "/providers/v1/calc/main/Math" becomes ".../Math/", which lets
      // an interface URI without a method match PROVIDER_PATTERN.
      if (uri == null || Optional.ofNullable(uri.getPath()).orElse("").endsWith("/")) {
        return uri;
      }

      return new URI(uri.getScheme(),
          uri.getUserInfo(),
          uri.getHost(),
          uri.getPort(),
          Optional.ofNullable(uri.getPath()).orElse("") + "/",
          uri.getQuery(),
          uri.getFragment());
    } catch (Exception e) {
      // URISyntaxException from rebuilding the URI, or any other failure here, surfaces as
      // ProviderIllegalArgumentException.
      throw new ProviderIllegalArgumentException(e);
    }
  }

  /**
   * <pre>
   * Parses provider URI and returns pattern matcher.
   * </pre>
   * @param uri providerURI to parse, cannot be null and must have a scheme.
   * @param prefix prefix in path which must match provider configuration uri prefix.
   * @return pattern matcher.
   * @throws ProviderIllegalArgumentException invalid URI.
   */
  private static Matcher parseURI(URI uri, String prefix) {
    Optional.ofNullable(uri).orElseThrow(() -> new ProviderIllegalArgumentException("Provider URI must be specified"));
    Optional.ofNullable(uri.getScheme())
        .orElseThrow(() -> new ProviderIllegalArgumentException(String.format("URI '%s' must have scheme", uri)));

    // This is a plain string test. A path such as "/providersX/..." passes it, but the remainder
    // then does not start with '/' and is rejected by the pattern.
    if (!uri.getPath().startsWith(prefix)) {
      throw new ProviderIllegalArgumentException(String.format("Illegal provider URI path prefix '%s', expected '%s'",
          uri,
          prefix));
    }

    // Keeps the slash at the prefix boundary as the pattern's leading '/'. With prefix
    // "/providers" or "/providers/", path "/providers/v1/calc/main/Math/add" leaves
    // "/v1/calc/main/Math/add".
    Matcher m = PROVIDER_PATTERN.matcher(uri.getPath().substring((prefix.endsWith("/")) ? prefix.length() - 1 : prefix.length()));

    if (!m.find()) {
      throw new ProviderIllegalArgumentException(String.format("Illegal provider URI '%s', expected '%s' following prefix '%s'",
          uri,
          PROVIDER_PATTERN.pattern(),
          prefix));
    }

    if (!VERSION.equals(m.group("version"))) {
      throw new ProviderIllegalArgumentException(String.format("Unsupported provider URI version '%s', expected '%s'",
          m.group("version"),
          VERSION));
    }

    return m;
  }

  private final Map<String, Object> context;
  private final HttpDelegation httpDelegation;
  private final HttpProcessor httpProcessor;
  private final String uriPrefix;
  private final String defaultInstance;
  private final Map<String, ProviderException.Reconstruct> exceptionRegistry;
  private final Map<String, Map<String, Provider>> serviceRegistry;
  private final ObjectMapper mapper;

  /**
   * ctor.
   * use builder.
   */
  ProviderRegistry(Map<String, Object> context,
      HttpDelegation httpDelegation,
      HttpProcessor httpProcessor,
      String uriPrefix,
      String defaultInstance,
      Map<String, ProviderException.Reconstruct> exceptionRegistry,
      Map<String, Map<String, Provider>> serviceRegistry,
      ObjectMapper mapper) {
    this.context = context;
    this.httpDelegation = httpDelegation;
    this.httpProcessor = httpProcessor;
    this.uriPrefix = uriPrefix;
    this.defaultInstance = defaultInstance;
    this.exceptionRegistry = exceptionRegistry;
    this.serviceRegistry = serviceRegistry;
    this.mapper = mapper;
  }

  /**
   * Returns invoker from URI.
   * @param uri of instance or method.
   * @return map-entry of invoker and method. null-method -> instance, not-null-method -> method.
   */
  private Map.Entry<AbstractProviderInvoker, String> getInvoker(URI uri) {
    // The scheme is never null past this call, because parseURI rejects URIs without one.
    Matcher m = parseURI(uri, uriPrefix);
    AbstractProviderInvoker invoker;

    // "service" resolves a locally loaded provider by type and instance. "http" and "https" hand
    // the whole URI to the remote invoker. The method group is returned in both cases.
    switch (uri.getScheme()) {
      case "service":
        invoker = new LocalProviderInvoker(exceptionRegistry,
            getLocalProvider(uri, m.group("type"), m.group("instance")),
            m.group("interface"),
            mapper);
        break;

      case "http":
      case "https":
        // Only the full URI is passed, not the type, instance or interface groups.
        invoker = new HttpProviderInvoker(exceptionRegistry, context, httpDelegation, httpProcessor, uri);
        break;

      default:
        throw new ProviderIllegalArgumentException(String.format("Unsupported provider URI scheme: '%s'", uri.getScheme()));
    }

    // SimpleImmutableEntry allows a null value. A null method means the URI names an interface.
    return new AbstractMap.SimpleImmutableEntry<>(invoker, m.group("method"));
  }

  /**
   * Returns instance implementing interface instanceType, loaded from provider identified by provider URI.
   * @param <T> return type.
   * @param providerURI URI of provider.
   * @param instanceType java interface type.
   * @return proxied instance of instanceType, implemented by provider at providerURI.
   * @throws ProviderIllegalArgumentException invalid providerURI, or providerURI includes a method.
   */
  public <T> T get(URI providerURI, Class<T> instanceType) {
    // The trailing '/' is added before parsing so that an interface URI without a method matches
    // the pattern.
    Map.Entry<AbstractProviderInvoker, String> entry = this.getInvoker(fixupURI(providerURI));

    if (entry.getValue() != null) {
      throw new ProviderIllegalArgumentException(String.format("Provider URI '%s' must not include method", providerURI));
    }

    // Proxy.newProxyInstance requires instanceType to be an interface and throws
    // IllegalArgumentException for a class.
    return instanceType.cast(Proxy.newProxyInstance(instanceType.getClassLoader(),
        new Class[] {instanceType},
        new ProviderInvocationHandler(entry.getKey(), mapper)));
  }

  /**
   * Invokes interface method at methodURI and passes a single arg.
   * @param methodURI fully qualified URI identifying method.
   * @param input single input arg.
   * @return function output.
   * @throws ProviderIllegalArgumentException invalid methodURI, or methodURI without method.
   */
  public Object invoke(URI methodURI, Object input) {
    // Parsed as given, without fixupURI, so a trailing '/' after the method makes the pattern
    // fail.
    Map.Entry<AbstractProviderInvoker, String> entry = this.getInvoker(methodURI);
    Optional.ofNullable(entry.getValue())
        .orElseThrow(() -> new ProviderIllegalArgumentException(String.format("Provider URI '%s' must include method", methodURI)));
    return entry.getKey().invoke(entry.getValue(), input);
  }

  /**
   * Returns loaded local provider of type and instance.
   * @param uri provider URI, used for the not-found exception.
   * @param type provider type.
   * @param instance provider instance. If not found, the default provider instance is looked up.
   * @return locally loaded provider, either a specified provider or the default provider.
   * @throws ProviderNotFoundException configured and loaded provider not found.
   */
  Provider getLocalProvider(URI uri, String type, String instance) {
    // An unknown type behaves like a type with no loaded instances.
    Map<String, Provider> m = serviceRegistry.getOrDefault(type, Collections.emptyMap());
    // The requested instance wins, then the default instance of the same type. If neither is
    // loaded, ProviderNotFoundException is thrown. Stream.of accepts the null lookups and the
    // filter drops them.
    return Stream.of(m.get(instance), m.get(defaultInstance))
        .filter(Objects::nonNull)
        .findFirst()
        .orElseThrow(() -> new ProviderNotFoundException(uri));
  }

  /**
   * Returns URI prefix path.
   * @return uri prefix.
   */
  public String getUriPrefix() {
    return uriPrefix;
  }

  public Map<String, Object> getContext() {
    return context;
  }

  /**
   * Returns provider registry builder.
   * @return the provider registry builder
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Provider registry builder
   */
  public static final class Builder {

    /**
     * Creates provider for type.
     * @param factories factories to create provider from.
     * @param type provider type.
     * @param instance name of provider instance.
     * @param context context passed to the factory.
     * @param config configuration for provider instance.
     * @return provider instance created.
     * @throws IllegalArgumentException unregistered provider type.
     */
    private static Provider createProvider(List<ProviderFactory> factories,
        String type,
        String instance,
        Map<String, Object> context,
        Map<String, Object> config) {
      // Factories are tried in ServiceLoader order and the first non-null result wins. A factory
      // must return null for types it does not handle.
      for (ProviderFactory factory : factories) {
        Provider provider = factory.createProvider(type, instance, context, config);

        if (provider != null) {
          return provider;
        }
      }

      throw new IllegalArgumentException(String.format("Provider type '%s' is not registered", type));
    }

    /** built-in exceptions */
    private static final Map<String, ProviderException.Reconstruct> BUILTIN_EXCEPTIONS  =
        Stream.of(new AbstractMap.SimpleEntry<String, ProviderException.Reconstruct>(ProviderNotFoundException.getExceptionCode(), ProviderNotFoundException::new),
            new AbstractMap.SimpleEntry<String, ProviderException.Reconstruct>(ProviderIllegalArgumentException.getExceptionCode(), ProviderIllegalArgumentException::new),
            new AbstractMap.SimpleEntry<String, ProviderException.Reconstruct>(UnsupportedProviderInterfaceException.getExceptionCode(), UnsupportedProviderInterfaceException::new),
            new AbstractMap.SimpleEntry<String, ProviderException.Reconstruct>(UnsupportedProviderInterfaceMethodException.getExceptionCode(), UnsupportedProviderInterfaceMethodException::new))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

    /** service-loaded provider factories */
    private static final ServiceLoader<ProviderFactory> factories = ServiceLoader.load(ProviderFactory.class);

    /**
     * Starts from a copy of the built-in codes so that withException never alters the shared map.
     * Putting an existing code replaces its function, built-ins included. Collectors.toMap in the
     * built-ins throws IllegalStateException at class init if two built-in codes are equal.
     */
    private final Map<String, ProviderException.Reconstruct> exceptionRegistry = new HashMap<>(BUILTIN_EXCEPTIONS);
    private Map<String, Object> context = null;
    private HttpDelegation httpDelegation = null;
    private HttpProcessor httpProcessor = null;
    private String uriPrefix = null;
    private String defaultInstance = null;
    private ProviderRegistryConfig config = null;
    private ObjectMapper mapper = null;

    /**
     * private ctor.
     */
    private Builder() {}

    public Builder withConfiguration(ProviderRegistryConfig config) {
      this.config = config;
      return this;
    }

    public Builder withHttpDelegation(HttpDelegation httpDelegation) {
      this.httpDelegation = httpDelegation;
      return this;
    }

    public Builder withHttpProcessor(HttpProcessor httpProcessor) {
      this.httpProcessor = httpProcessor;
      return this;
    }

    public Builder withUriPrefix(String uriPrefix) {
      this.uriPrefix = uriPrefix;
      return this;
    }

    public Builder withDefaultInstance(String defaultInstance) {
      this.defaultInstance = defaultInstance;
      return this;
    }

    public Builder withContext(Map<String, Object> context) {
      this.context = context;
      return this;
    }

    public Builder withObjectMapper(ObjectMapper mapper) {
      this.mapper = mapper;
      return this;
    }

    public Builder withException(String code, ProviderException.Reconstruct f) {
      this.exceptionRegistry.put(code, f);
      return this;
    }

    /**
     * Builds and returns an initialized ProviderRegistry instance.
     * @return a fully initialized ProviderRegistry instance.
     * @throws IllegalArgumentException unregistered provider type.
     */
    public ProviderRegistry build() {
      // The default mapper registers JavaTimeModule so java.time values can be read and written.
      this.mapper = Optional.ofNullable(this.mapper).orElseGet(() -> new ObjectMapper().registerModule(new JavaTimeModule()));
      // Copied so the puts below never change the caller's map; null gives an empty map.
      this.context = Optional.ofNullable(this.context).map(HashMap::new).orElseGet(HashMap::new);
      // Both HTTP delegations read the mapper from the context under this key. Providers receive
      // this same map when created, so it must be in place before createProvider runs.
      this.context.put(ObjectMapper.class.getName(), this.mapper);

      this.config = Optional.ofNullable(this.config).orElseGet(ProviderRegistryConfig::new);
      // Precedence is the explicit builder value, then the config value, then the built-in
      // default.
      this.uriPrefix = Stream.of(this.uriPrefix, this.config.getUriPrefix())
          .filter(Objects::nonNull)
          .findFirst()
          .orElse("/providers");
      this.defaultInstance = Stream.of(this.defaultInstance, this.config.getDefaultInstance())
          .filter(Objects::nonNull)
          .findFirst()
          .orElse("__default__");
      this.httpDelegation = Optional.ofNullable(this.httpDelegation).orElseGet(URLConnectionHttpDelegation::new);
      this.httpProcessor = Optional.ofNullable(this.httpProcessor).orElse(DEFAULT_HTTP_PROCESSOR);

      // keys: provider type.
      //  values: map of enabled providers for type, keyed by instance name.
      Map<String, Map<String, Provider>> serviceRegistry = new HashMap<>();
      // Collected once so each factory instance serves every configured instance.
      List<ProviderFactory> factoryInstances = StreamSupport.stream(factories.spliterator(), false).collect(Collectors.toList());
      this.config.getInstances().entrySet().stream().forEach(typeEntry -> {
        // Disabled instances get no provider and no registry entry, so lookups for them fall back
        // to the default instance.
        typeEntry.getValue().entrySet().stream()
            .filter(e -> !e.getValue().getDisabled())
            .forEach(instanceEntry -> {
              // If no factory handles the type, createProvider's IllegalArgumentException aborts
              // the whole build.
              serviceRegistry.computeIfAbsent(typeEntry.getKey(), t -> new HashMap<>())
                  .put(instanceEntry.getKey(),
                      createProvider(factoryInstances,
                          typeEntry.getKey(),
                          instanceEntry.getKey(),
                          this.context,
                          instanceEntry.getValue().getProperties()));
            });
      });

      List<Provider> providers = serviceRegistry.values().stream().flatMap(v -> v.values().stream()).collect(Collectors.toList());

      if (logger.isDebugEnabled()) {
        logger.debug("msnext-lcust: prefix '{}', httpDelegation '{}', httpProcessor: '{}'",
            uriPrefix,
            this.httpDelegation,
            this.httpProcessor);
        providers.stream()
            .forEach(p -> logger.debug("msnext-lcust: provider loaded: {}::{}: {}", p.getType(), p.getInstance(), p));
        exceptionRegistry.keySet().stream().forEach(e -> logger.debug("msnext-lcust: exception: {}", e));
      }

      // The registry keeps the same context map the providers were created with, and is put in it
      // under its class name before providers load, so they can look it up.
      ProviderRegistry registry = new ProviderRegistry(this.context,
          this.httpDelegation,
          this.httpProcessor,
          this.uriPrefix,
          this.defaultInstance,
          this.exceptionRegistry,
          serviceRegistry,
          this.mapper);
      this.context.put(ProviderRegistry.class.getName(), registry);

      // now that providers map built, have all providers load and initialize
      providers.stream().forEach(Provider::providerLoad);
      // Runs only after every provider has completed providerLoad. An exception from either phase
      // aborts build, and no registry is returned.
      providers.stream().forEach(Provider::providerInit);

      return registry;
    }
  }
}
