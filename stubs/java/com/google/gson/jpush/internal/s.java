/*
 * Stand-in for the push SDK's shaded copy of gson (not served by any registry): the excluder. It hands on to
 * a gson Excluder (Excluder.DEFAULT leaves out transient and static fields and anonymous and local classes).
 */
package com.google.gson.jpush.internal;

import com.google.gson.internal.Excluder;

import java.lang.reflect.Field;

public class s {
    private final Excluder excluder;

    public s(Excluder excluder) {
        this.excluder = excluder;
    }

    public boolean a(Class<?> type, boolean serialize) {
        return excluder.excludeClass(type, serialize);
    }

    public boolean a(Field field, boolean serialize) {
        return excluder.excludeField(field, serialize);
    }
}
