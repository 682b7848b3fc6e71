/*
 * Stand-in for the push SDK's shaded copy of gson (not served by any registry): as gson's @SerializedName,
 * the field's JSON name a() and the alternate names b() it is also read from.
 */
package com.google.gson.jpush.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface c {
    String a();

    String[] b() default {};
}
