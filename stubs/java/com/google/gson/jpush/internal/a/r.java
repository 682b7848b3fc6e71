/*
 * Stand-in for the push SDK's shaded copy of gson (not served by any registry): the reflective bound field
 * the factory q makes. Its adapter comes from q (the field's annotation adapter, else the context's); a null
 * read into a primitive field leaves the field as it is.
 */
package com.google.gson.jpush.internal.a;

import com.google.gson.jpush.al;
import com.google.gson.jpush.k;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;

final class r extends t {
    private final Field field;
    private final boolean primitive;
    private final al adapter;

    r(q factory, String name, boolean serialize, boolean deserialize, k context, Field field,
            com.google.gson.jpush.a.a fieldType, boolean primitive) {
        super(name, serialize, deserialize);
        this.field = field;
        this.primitive = primitive;
        this.adapter = q.access$5100(factory, context, field, fieldType);
    }

    @SuppressWarnings("unchecked")
    @Override
    void a(JsonWriter out, Object owner) throws IOException, IllegalAccessException {
        Object value = field.get(owner);
        if (value == null) {
            out.nullValue();
        } else {
            adapter.write(out, value);
        }
    }

    @Override
    void a(JsonReader in, Object owner) throws IOException, IllegalAccessException {
        Object value = null;
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
        } else {
            value = adapter.read(in);
        }
        if (value != null || !primitive) {
            field.set(owner, value);
        }
    }
}
