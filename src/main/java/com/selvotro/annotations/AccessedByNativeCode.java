/*
 * Marks fields that native library code reads or writes; runtime retention keeps the mark visible
 * to reflection, with optional free text.
 */
package com.selvotro.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for fields that are accessed by some
 * native code in libraries.
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface AccessedByNativeCode
{
    String value() default "";
}
