/*
 * Type annotation kept at run time that gives a color as four int channels; unset channels default
 * to opaque alpha 0xFF and zero red, green and blue.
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
public @interface ArgbColor {
    int alpha() default 0xFF;
    int red() default 0x00;
    int green() default 0x00;
    int blue() default 0x00;
}
