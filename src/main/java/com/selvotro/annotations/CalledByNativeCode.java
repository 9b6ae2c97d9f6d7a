/*
 * Marks methods that native library code may call; runtime retention keeps the mark visible to
 * reflection, with optional free text.
 */
package com.selvotro.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for methods, that can be called by some native code in libraries.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface CalledByNativeCode
{
    String value() default "";
}
