/*
 * Stand-in for the push SDK's shaded copy of gson (not served by any registry): a type adapter. It is gson's
 * TypeAdapter (toJson/fromJson come from there).
 */
package com.google.gson.jpush;

import com.google.gson.TypeAdapter;

public abstract class al<T> extends TypeAdapter<T> {
}
