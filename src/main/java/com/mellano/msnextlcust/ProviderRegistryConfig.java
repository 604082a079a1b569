package com.mellano.msnextlcust;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Configuration for provider registry
 * can be built programmatically or read from json.
 * Supports:
 * <pre>
 * { "uri-prefix": ..., // provider uri prefix.
 *   "default-instance": ..., // instance used when the requested instance is not found.
 *   "instances": {
 *     "<provider-type>": {
 *       "<provider-instance-name>": {
 *         "disabled": Boolean // optional, default false. true implies instance is not loaded.
 *         "properties": {} // properties to pass to provider.
 *       }
 *     }
 *   }
 * }
 * </pre>
 */

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class ProviderRegistryConfig {

  /**
   * configuration of a single provider instance.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static final class Instance {
    /** disabled instance flag. `false` implies instance enabled. */
    @JsonProperty("disabled")
    private boolean disabled = false;
    /** properties for provider. */
    @JsonProperty("properties")
    private Map<String, Object> properties;

    /**
     * instance ctor.
     * @param disabled flag.
     * @param properties for provider.
     */
    public Instance(boolean disabled, Map<String, Object> properties) {
      this.disabled = disabled;
      // Copied, and null becomes an empty map, so getProperties is never null after this
      // constructor.
      this.properties = Optional.ofNullable(properties).map(HashMap::new).orElseGet(HashMap::new);
    }

    /**
     * instance ctor.
     * @param properties for provider.
     */
    public Instance(Map<String, Object> properties) {
      this(false, properties);
    }

    /**
     * instance ctor.
     */
    public Instance() {
      // Null properties resolve to an empty map through the two-argument constructor, and disabled
      // defaults to false.
      this(null);
    }

    @Override
    public boolean equals(Object other) {
      if (other == null) {
        return false;
      }

      if (!(other instanceof Instance)) {
        return false;
      }

      Instance instance = (Instance) other;

      // Value equality over both fields; hashCode below uses the same two fields.
      return disabled == instance.disabled && Objects.equals(properties, instance.properties);
    }

    @Override
    public int hashCode() {
      return Objects.hash(disabled, properties);
    }

    @Override
    public String toString() {
      return String.format("{disabled=%s, properties=%s}", disabled, properties);
    }

    public boolean getDisabled() {
      return disabled;
    }

    public void setDisabled(boolean disabled) {
      this.disabled = disabled;
    }

    public Map<String, Object> getProperties() {
      // Returns the live map, so changes made through it reach this instance.
      return properties;
    }

    /**
     * Sets the provider property map.
     * @param properties provider property map to set.
     * NOTE: shallow copy.
     */
    public void setProperties(Map<String, Object> properties) {
      // Shallow copy: later changes to the caller's map are not seen, but nested values are
      // shared.
      this.properties = new HashMap<>(properties);
    }
  }
  @JsonProperty("uri-prefix")
  private String uriPrefix;
  @JsonProperty("default-instance")
  private String defaultInstance;
  @JsonProperty("instances")
  private Map<String, Map<String, Instance>> instances;

  /**
   * ctor.
   * starts with no instances.
   */
  public ProviderRegistryConfig() {
    // Starts with no types, so a registry built from a fresh config loads no providers.
    this.instances = new HashMap<>();
  }

  /**
   * value equality.
   * @param other any type, false for null or instance other than ProviderRegistryConfig.
   * @return true if {@link ProviderRegistryConfig#uriPrefix}, {@link ProviderRegistryConfig#defaultInstance},
   * and {@link #instances} same.
   */
  @Override
  public boolean equals(Object other) {
    if (other == null) {
      return false;
    }

    if (!(other instanceof ProviderRegistryConfig)) {
      return false;
    }

    ProviderRegistryConfig o = (ProviderRegistryConfig) other;

    return Objects.equals(uriPrefix, o.uriPrefix)
        && Objects.equals(defaultInstance, o.defaultInstance)
        && Objects.equals(instances, o.instances);
  }

  /**
   * Returns hashcode of {#uriPrefix, #defaultInstance, #instances}
   * @return obj hashcode
   */
  @Override
  public int hashCode() {
    return Objects.hash(uriPrefix, defaultInstance, instances);
  }

  public String getUriPrefix() {
    return uriPrefix;
  }

  public void setUriPrefix(String uriPrefix) {
    this.uriPrefix = uriPrefix;
  }

  public String getDefaultInstance() {
    return defaultInstance;
  }

  public void setDefaultInstance(String defaultInstance) {
    this.defaultInstance = defaultInstance;
  }

  public Map<String, Map<String, Instance>> getInstances() {
    // Live map: ProviderRegistry.Builder.build iterates it directly, and changes made through it
    // reach this config.
    return instances;
  }

  public void setInstances(Map<String, Map<String, Instance>> instances) {
    // Copies both map levels. The Instance objects themselves stay shared with the caller.
    this.instances =
        instances.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> new HashMap<>(e.getValue())));
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    /**
     * build returns this same object, so builder calls made afterwards still change an already
     * built config.
     */
    private ProviderRegistryConfig config = new ProviderRegistryConfig();

    private Builder() {}

    public Builder withUriPrefix(String uriPrefix) {
      this.config.uriPrefix = uriPrefix;
      return this;
    }

    public Builder withDefaultInstance(String defaultInstance) {
      this.config.defaultInstance = defaultInstance;
      return this;
    }

    public Builder addInstance(String type, String instance, boolean disabled, Map<String, Object> properties) {
      // Adding the same type and instance again replaces the earlier Instance.
      this.config.instances.computeIfAbsent(type, t -> new HashMap<>()).put(instance, new Instance(disabled, properties));
      return this;
    }

    public Builder addInstance(String type, String instance, Map<String, Object> properties) {
      return this.addInstance(type, instance, false, properties);
    }

    public ProviderRegistryConfig build() {
      return this.config;
    }
  }
}
