package com.mellano.msnextlcust.spi;

public interface Provider {

	String getType();

	String getInstance();

	/**
	 * Lifecycle hooks; implementations override only what they need.
	 */
	default void providerLoad() {
		// default do-nothing implementation
	}

	default void providerInit() {
		// default do-nothing implementation
	}

	Object invoke(String interfaceName, String method, Object input);

}
