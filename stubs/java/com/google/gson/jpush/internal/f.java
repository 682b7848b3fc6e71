/*
 * Stand-in for the push SDK's shaded copy of gson (not served by any registry): the constructor constructor.
 * It hands on to gson's ConstructorConstructor (no instance creators, JDK Unsafe allowed, no access filters).
 */
package com.google.gson.jpush.internal;

import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.ObjectConstructor;

import java.util.Collections;

public class f {
    private final ConstructorConstructor constructors =
            new ConstructorConstructor(Collections.emptyMap(), true, Collections.emptyList());

    public <T> ae<T> a(com.google.gson.jpush.a.a<T> type) {
        ObjectConstructor<T> constructor = constructors.get(type.c);
        return constructor::construct;
    }
}
