/*
 * Builds a Provider from its type, instance name, shared context and config.
 */
package com.mellano.msnextlcust.spi;

import java.util.Map;

public interface ProviderFactory {

	Provider createProvider(String type, String instance,
			Map<String, Object> context, Map<String, Object> config);

}
