/*
 * Stand-in for the push SDK's shaded copy of gson (not served by any registry): a field bound to its JSON
 * name g, written when h and read when i.
 */
package com.google.gson.jpush.internal.a;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

abstract class t {
    final String g;
    final boolean h;
    final boolean i;

    t(String name, boolean serialize, boolean deserialize) {
        this.g = name;
        this.h = serialize;
        this.i = deserialize;
    }

    abstract void a(JsonWriter out, Object owner) throws IOException, IllegalAccessException;

    abstract void a(JsonReader in, Object owner) throws IOException, IllegalAccessException;
}
