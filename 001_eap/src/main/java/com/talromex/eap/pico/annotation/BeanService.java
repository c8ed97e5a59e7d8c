package com.talromex.eap.pico.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a @LocalComponent class as a service.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BeanService {

	/** service id within the component */
	String id();

	String description() default "";

	/** version the service first appeared in */
	String since() default "";

	/** "remote" for a service also offered to remote callers */
	String type() default "local";

	/** log every call of this service */
	boolean isLog() default false;

	boolean paasService() default false;
}
