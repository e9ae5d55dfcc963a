/*
 * Type annotation retained at run time with a single int level, which reads as -1 when the element
 * is left out.
 */
package com.kongzue.baseframework.meta;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Level {
    int level() default -1;
}
