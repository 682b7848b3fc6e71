/*
 * Stand-in for the push SDK's shaded copy of gson (not served by any registry): the Gson object. It hands on
 * to a real com.google.gson.Gson for the adapter of a type.
 */
package com.google.gson.jpush;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class k {
    private final Gson gson;

    public k(Gson gson) {
        this.gson = gson;
    }

    public <T> al<T> a(com.google.gson.jpush.a.a<T> type) {
        final TypeAdapter<T> adapter = gson.getAdapter(type.c);
        return new al<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                adapter.write(out, value);
            }

            @Override
            public T read(JsonReader in) throws IOException {
                return adapter.read(in);
            }
        };
    }
}
