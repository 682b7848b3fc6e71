/* Stand-in for the push SDK's shaded copy of gson (not served by any registry): gson's $Gson$Types. */
package com.google.gson.jpush.internal;

import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.Type;

public class b {

    public static Type a(Type context, Class<?> contextRawType, Type toResolve) {
        return $Gson$Types.resolve(context, contextRawType, toResolve);
    }
}
