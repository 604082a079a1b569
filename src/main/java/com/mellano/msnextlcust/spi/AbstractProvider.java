/*
 * Holds a provider's type and instance names plus the context and config maps given at
 * construction, for subclasses that implement Provider. The two maps are reachable only from
 * subclasses.
 */
package com.mellano.msnextlcust.spi;

import java.util.Map;

public abstract class AbstractProvider implements Provider {

	private final String type;

	private final String instance;

	private final Map<String, Object> context;

	private final Map<String, Object> config;

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getInstance() {
		return instance;
	}

	protected Map<String, Object> getContext() {
		return context;
	}

	protected Map<String, Object> getConfig() {
		return config;
	}

	protected AbstractProvider(String type, String instance,
			Map<String, Object> context, Map<String, Object> config) {
		this.type = type;
		this.instance = instance;
		this.context = context;
		this.config = config;
	}

	@Override
	public String toString() {
		// Renders as type::instance; for example, type "db" with instance "main" gives "db::main".
		return String.format("%s::%s", type, instance);
	}

}
