/*
 * Stand-in for the push SDK's shaded copy of gson (not served by any registry): the adapter a field's
 * annotations.b names, made through the constructor constructor: an al is used as it is, an am is asked for
 * the field's type.
 */
package com.google.gson.jpush.internal.a;

import com.google.gson.jpush.al;
import com.google.gson.jpush.am;
import com.google.gson.jpush.internal.f;
import com.google.gson.jpush.k;

final class g {

    @SuppressWarnings("unchecked")
    static al a(f constructors, k context, com.google.gson.jpush.a.a fieldType, com.google.gson.jpush.annotations.b annotation) {
        Object instance = constructors.a(com.google.gson.jpush.a.a.a(annotation.a())).a();
        if (instance instanceof al) {
            return (al) instance;
        }
        if (instance instanceof am) {
            return ((am) instance).a(context, fieldType);
        }
        throw new IllegalArgumentException("@b names neither an al nor an am: " + annotation.a().getName());
    }
}
