/*
 * Names the model fields that form a cache index, unique unless set otherwise.
 */
package com.norlelio.kql.modeling;

public @interface ModelCacheIndex {
    boolean unique() default true;
    String[] fieldNames();
}
