package com.talromex.eap.pico.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose @QueryService / @BeanService methods are registered as services under
 * "id/serviceId".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LocalComponent {

	/** component id, the prefix of its services' ids */
	String id();

	/** log every call of the component's services */
	boolean isLog() default false;
}
