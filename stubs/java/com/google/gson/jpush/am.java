/*
 * Stand-in for the push SDK's shaded copy of gson (not served by any registry): a factory of type adapters,
 * as gson's TypeAdapterFactory.
 */
package com.google.gson.jpush;

public interface am {
    <T> al<T> a(k gson, com.google.gson.jpush.a.a<T> type);
}
