/* Stand-in for the push SDK's shaded copy of gson (not served by any registry): gson's ObjectConstructor. */
package com.google.gson.jpush.internal;

public interface ae<T> {
    T a();
}
