/*
 * Marks a class as a model at runtime, naming its structure and any cache indexes; @Inherited
 * makes subclasses report the annotation too.
 */
package com.norlelio.kql.modeling;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface Model {
    String structure();
    
    ModelCacheIndex[] cacheIndexes() default {};
}
