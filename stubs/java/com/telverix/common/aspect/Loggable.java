package com.telverix.common.aspect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// Stand-in for the maker's common library: the marker annotation that IngestEventsAspect carries.
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface Loggable {
}
