/*
 * Marks a class whose instances registerInterfaces exposes; it is kept at runtime and inherited by
 * subclasses.
 */
package com.mellano.msnextlcust.spi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.TYPE })
@Inherited
public @interface ProviderInterface {
	// Empty means the class's simple name is used.
	String name() default "";
}
