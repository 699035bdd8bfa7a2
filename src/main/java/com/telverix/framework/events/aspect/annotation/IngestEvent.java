/*
 * Marks a method whose normal return publishes an event. orgId and eventTimestamp hold SpEL
 * expressions over its arguments that must yield numbers, with zero meaning unset.
 */
package com.telverix.framework.events.aspect.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface IngestEvent {

	public String orgId() default "0";

	public String eventTimestamp() default "0";

	public String eventName() default "";

	public String description() default "";

	public IngestEventSubKeys[] attributes();
}
