/*
 * Type annotation retained at run time so reflection can read it, holding one boolean switch that
 * is false unless set.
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
public @interface Flag {
    boolean enabled() default false;
}
