/*
 * Stand-in for the push SDK's shaded copy of gson (not served by any registry): the reflective object adapter
 * the factory q makes. It writes the serialized bound fields as a JSON object and reads one back into a new
 * instance, skipping names it has no field for.
 */
package com.google.gson.jpush.internal.a;

import com.google.gson.JsonSyntaxException;
import com.google.gson.jpush.al;
import com.google.gson.jpush.internal.ae;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Map;

final class s<T> extends al<T> {
    private final ae<T> constructor;
    private final Map<String, t> fields;

    s(ae<T> constructor, Map<String, t> fields, byte unused) {
        this.constructor = constructor;
        this.fields = fields;
    }

    @Override
    public void write(JsonWriter out, T value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        out.beginObject();
        try {
            for (t field : fields.values()) {
                if (field.h) {
                    out.name(field.g);
                    field.a(out, value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        out.endObject();
    }

    @Override
    public T read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        T instance = constructor.a();
        try {
            in.beginObject();
            while (in.hasNext()) {
                t field = fields.get(in.nextName());
                if (field == null || !field.i) {
                    in.skipValue();
                } else {
                    field.a(in, instance);
                }
            }
        } catch (IllegalStateException e) {
            throw new JsonSyntaxException(e);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        in.endObject();
        return instance;
    }
}
