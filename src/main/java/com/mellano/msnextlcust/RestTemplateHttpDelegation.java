package com.mellano.msnextlcust;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.client.RestTemplate;

/**
 * HTTP delegation impl using RestTemplate.
 */

public final class RestTemplateHttpDelegation implements HttpDelegation {
  /**
   * Shared by every instance constructed without a template.
   */
  private static final RestTemplate defaultRestTemplate = new RestTemplate();
  private final RestTemplate restTemplate;

  /**
   * ctor.
   * @param restTemplate or defaultRestTemplate, if null.
   */
  public RestTemplateHttpDelegation(RestTemplate restTemplate) {
    this.restTemplate = Optional.ofNullable(restTemplate).orElse(defaultRestTemplate);
  }

  /**
   * ctor.
   * default.
   */
  public RestTemplateHttpDelegation() {
    this(null);
  }

  /**
   * Returns the class name.
   * @return the class name.
   */
  @Override
  public String toString() {
    return getClass().getName();
  }

  /**
   * <pre>
   * Executes a POST request to uri.
   * headers set on request copied from headers. body written as json with the context's ObjectMapper.
   * interceptors and request factory taken from the configured RestTemplate.
   * </pre>
   * @param context context holding the ObjectMapper.
   * @param uri to post to.
   * @param headers to set on the request.
   * @param requestBody request body to post.
   * @return response.
   */
  @Override
  public HttpDelegation.Response doHttp(Map<String, Object> context,
      URI uri,
      Map<String, String> headers,
      Object requestBody) {
    // The mapper must be in the context under this key; ProviderRegistry.Builder.build puts it
    // there.
    ObjectMapper mapper = (ObjectMapper) context.get(ObjectMapper.class.getName());
    HttpHeaders httpHeaders = new HttpHeaders();
    // Each header gets a single value, and put replaces any earlier value for the same name.
    headers.entrySet().forEach(e -> httpHeaders.put(e.getKey(), Collections.singletonList(e.getValue())));

    // A new template per call makes bodies (de)serialize with the context's mapper through a
    // single JSON converter. Interceptors and the request factory still come from the configured
    // template.
    RestTemplate t = new RestTemplate(Arrays.<HttpMessageConverter<?>>asList(new MappingJackson2HttpMessageConverter(mapper)));
    t.setInterceptors(this.restTemplate.getInterceptors());
    t.setRequestFactory(this.restTemplate.getRequestFactory());

    try {
      ResponseEntity<Object> responseEntity =
          t.exchange(uri, HttpMethod.POST, new HttpEntity<>(requestBody, httpHeaders), Object.class);
      return new HttpDelegation.Response(responseEntity.getStatusCodeValue(), responseEntity.getBody());
    } catch (RestClientResponseException e) {
      // The exception carries the HTTP status and the raw body. An empty body makes the exception
      // itself the response body.
      if (e.getResponseBodyAsByteArray().length == 0) {
        return new HttpDelegation.Response(e.getRawStatusCode(), e);
      }

      // A body that is not JSON keeps the status, with the parse IOException as the body.
      try {
        return new HttpDelegation.Response(e.getRawStatusCode(),
            mapper.readValue(e.getResponseBodyAsByteArray(), Object.class));
      } catch (IOException ioe) {
        return new HttpDelegation.Response(e.getRawStatusCode(), ioe);
      }
    } catch (Exception e) {
      // Other failures, such as connection or conversion errors, have no HTTP status, so the
      // default status is used.
      return new HttpDelegation.Response(ProviderException.getDefaultHttpStatus(), e);
    }
  }
}
