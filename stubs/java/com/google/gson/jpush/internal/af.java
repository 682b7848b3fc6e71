/* Stand-in for the push SDK's shaded copy of gson (not served by any registry): gson's Primitives. */
package com.google.gson.jpush.internal;

import com.google.gson.internal.Primitives;

import java.lang.reflect.Type;

public class af {

    public static boolean a(Type type) {
        return Primitives.isPrimitive(type);
    }
}
