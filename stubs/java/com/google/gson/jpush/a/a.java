/*
 * Stand-in for the push SDK's shaded copy of gson (not served by any registry): a type token. It wraps gson's
 * TypeToken.
 */
package com.google.gson.jpush.a;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class a<T> {
    public final TypeToken<T> c;

    private a(TypeToken<T> token) {
        this.c = token;
    }

    public static a<?> a(Type type) {
        return new a<>(TypeToken.get(type));
    }

    /** The raw type. */
    public Class<? super T> a() {
        return c.getRawType();
    }

    /** The full type. */
    public Type b() {
        return c.getType();
    }
}
