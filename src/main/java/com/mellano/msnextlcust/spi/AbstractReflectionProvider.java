/*
 * Lets a provider expose plain objects whose public methods are called by interface name and
 * method name. Subclasses pass their handler objects to registerInterfaces, which fills the
 * name-to-method table that invoke reads. invoke finds nothing until registration has run. Inputs
 * are converted to parameter types with the ObjectMapper taken from the context.
 */
package com.mellano.msnextlcust.spi;

import com.mellano.msnextlcust.ProviderIllegalArgumentException;
import com.mellano.msnextlcust.UnsupportedProviderInterfaceException;
import com.mellano.msnextlcust.UnsupportedProviderInterfaceMethodException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class AbstractReflectionProvider extends AbstractProvider {

	private final ObjectMapper mapper;

	/**
	 * Keyed by resolved interface name; filled by registerInterfaces and read by invoke.
	 */
	private final Map<String, InterfaceInfo> interfaces;

	protected AbstractReflectionProvider(String type, String instance,
			Map<String, Object> context, Map<String, Object> config) {
		super(type, instance, context, config);
		this.interfaces = new HashMap<>();
		// The context must map the ObjectMapper class name to a mapper. A missing entry fails
		// construction with ProviderIllegalArgumentException, and a value of another type fails
		// the cast.
		this.mapper = Optional
				.ofNullable(context.get(ObjectMapper.class.getName()))
				.map(ObjectMapper.class::cast)
				.orElseThrow(
						() -> new ProviderIllegalArgumentException(
								"Context is missing ObjectMapper"));
	}

	/**
	 * Collectors.toMap throws IllegalStateException when two instances resolve to the same
	 * interface name, or when two methods of one instance resolve to the same name, such as
	 * unnamed overloads. A later call replaces interfaces already registered under the same name.
	 * Objects without the annotation are skipped silently.
	 */
	protected void registerInterfaces(Object... instances) {

		// Uses the fallback d when the annotation's name is empty, which is its default value.
		final BiFunction<String, String, String> defaultName = (v, d) -> v
				.length() > 0 ? v : d;

		// Registers each @ProviderInterface instance under its annotated name
		// (or simple class name), along with its @ProviderInterfaceMethod
		// methods taking at most one parameter.
		interfaces.putAll(Stream.of(instances)
				.filter(e -> e.getClass().isAnnotationPresent(
						ProviderInterface.class))
				.collect(
						Collectors.toMap(
								instance -> defaultName.apply(instance
										.getClass()
										.getAnnotation(ProviderInterface.class)
										.name(), instance.getClass()
										.getSimpleName()),
								instance -> new InterfaceInfo(
										instance,
										Stream.of(instance.getClass()
												.getMethods())
												.filter(m -> m
														.isAnnotationPresent(ProviderInterfaceMethod.class))
												.filter(m -> m
														.getParameterTypes().length <= 1)
												.collect(
														Collectors
																.toMap(m -> defaultName
																		.apply(m.getAnnotation(
																				ProviderInterfaceMethod.class)
																				.name(),
																				m.getName()),
																m -> m))))));
	}

	@Override
	public Object invoke(String interfaceName, String method, Object input) {
		// Unknown interfaces and unknown methods raise separate exceptions, both tagged with the
		// provider type.
		InterfaceInfo info = Optional
				.ofNullable(interfaces.get(interfaceName))
				.orElseThrow(
						() -> new UnsupportedProviderInterfaceException(
								getType(), interfaceName));
		Method m = Optional.ofNullable(info.getMethods().get(method))
				.orElseThrow(
						() -> new UnsupportedProviderInterfaceMethodException(
								getType(), interfaceName, method));
		try {
			// Stays null for methods with no parameters, which Method.invoke accepts as no
			// arguments; the input is then ignored.
			Object[] args = null;
			// Convert the input to the method's single parameter type, if any
			if (m.getParameterTypes().length > 0)
				args = new Object[] { mapper.convertValue(input,
						m.getParameterTypes()[0]) };
			// For a parameter of a bean type, convertValue can turn, for example, a Map input into
			// that bean by matching keys to properties.
			return m.invoke(info.getInstance(), args);
		} catch (InvocationTargetException e) {
			// Unwraps what the target method threw so callers see it directly. Runtime exceptions
			// pass through unchanged, while checked exceptions and errors are wrapped in a
			// RuntimeException.
			Throwable t = e.getTargetException();
			if (t instanceof RuntimeException)
				throw (RuntimeException) t;
			else
				throw new RuntimeException(t);
		} catch (ReflectiveOperationException e) {
			// Access failures such as IllegalAccessException are rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Pairs a registered object with its annotated methods, keyed by resolved name, so invoke
	 * calls each Method on the right receiver.
	 */
	private static final class InterfaceInfo {

		private final Object instance;

		private final Map<String, Method> methods;

		InterfaceInfo(Object instance, Map<String, Method> methods) {
			this.instance = instance;
			this.methods = methods;
		}

		Object getInstance() {
			return instance;
		}

		Map<String, Method> getMethods() {
			return methods;
		}

	}

}
