/*
 * Stand-in for the push SDK's shaded copy of gson (not served by any registry): as gson's @JsonAdapter, names
 * the adapter (an al) or adapter factory (an am) class for a field.
 */
package com.google.gson.jpush.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface b {
    Class<?> a();
}
