/*
 * One attribute entry for an event: key names the map entry, and value is a SpEL expression
 * evaluated against the annotated method's arguments.
 */
package com.telverix.framework.events.aspect.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface IngestEventSubKeys {

	public String key() default "";

	public String value() default "";
	
	public String type() default "String";

}
