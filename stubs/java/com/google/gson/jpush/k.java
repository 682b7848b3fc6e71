/*
 * Stand-in for the push SDK's shaded copy of gson (not served by any registry): the Gson object. A type that
 * real gson would write with its reflective adapter goes to the shaded reflective factory q (so the shaded
 * annotations count at every level), with the Gson's naming policy and excluder; every other type is handed on
 * to a real com.google.gson.Gson.
 */
package com.google.gson.jpush;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.ReflectiveTypeAdapterFactory;
import com.google.gson.jpush.internal.a.q;
import com.google.gson.jpush.internal.f;
import com.google.gson.jpush.internal.s;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class k {
    private final Gson gson;
    private final q reflective;

    public k(Gson gson) {
        this.gson = gson;
        this.reflective = new q(new f(), new j(gson.fieldNamingStrategy()), new s(gson.excluder()));
    }

    public <T> al<T> a(com.google.gson.jpush.a.a<T> type) {
        final TypeAdapter<T> adapter = gson.getAdapter(type.c);
        if (adapter instanceof ReflectiveTypeAdapterFactory.Adapter) {
            return reflective.a(this, type);
        }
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
