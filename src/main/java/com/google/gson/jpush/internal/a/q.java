/*
 * Builds reflective adapters for object types by pairing an object constructor with a name-keyed
 * map of bound fields. The factory method a returns null for primitive raw types; otherwise it
 * takes a constructor from constructorConstructor and a field map from getBoundFields, and passes
 * both to s. getBoundFields walks from the type up its superclasses, keeping only fields the
 * excluder allows in at least one direction. It names each field through getFieldNames and rejects
 * any name used twice. access$5100 picks a field's adapter from its annotation b when that yields
 * one, else from the context.
 */
package com.google.gson.jpush.internal.a;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class q implements com.google.gson.jpush.am {
    private static final String z;
    private final com.google.gson.jpush.j fieldNamingPolicy;
    /**
     * Also read by access$5100 through its factory argument.
     */
    final com.google.gson.jpush.internal.f constructorConstructor;
    private final com.google.gson.jpush.internal.s excluder;

    public q(
            com.google.gson.jpush.internal.f constructorConstructor, com.google.gson.jpush.j fieldNamingPolicy,
            com.google.gson.jpush.internal.s excluder) {
        this.constructorConstructor = constructorConstructor;
        this.fieldNamingPolicy = fieldNamingPolicy;
        this.excluder = excluder;
    }

    // Uses the adapter given by the field's annotation if there is one, else the context's adapter for the type.
    static com.google.gson.jpush.al access$5100(q factory, com.google.gson.jpush.k context, Field field,
            com.google.gson.jpush.a.a fieldType) {
        com.google.gson.jpush.annotations.b annotation =
                field.getAnnotation(com.google.gson.jpush.annotations.b.class);
        if (annotation != null) {
            com.google.gson.jpush.al adapter = g.a(factory.constructorConstructor, context, fieldType, annotation);
            if (adapter != null) {
                return adapter;
            }
        }
        return context.a(fieldType);
    }

    /**
     * Fills the map in insertion order, subclass fields before superclass fields, stopping before
     * Object; an interface yields an empty map.
     */
    private Map<String, t> getBoundFields(com.google.gson.jpush.k context, com.google.gson.jpush.a.a<?> type, Class<?> raw) {
        Map<String, t> result = new LinkedHashMap<>();
        if (raw.isInterface()) {
            return result;
        }

        // Captured once because type is reassigned on each pass up the hierarchy, so the error
        // message names the starting type.
        Type declaredType = type.b();
        while (raw != Object.class) {
            Field[] fields = raw.getDeclaredFields();
            for (Field field : fields) {

                boolean serialize = includeField(field, true);
                boolean deserialize = includeField(field, false);
                if (!serialize && !deserialize) {
                    continue;
                }
                // Lets private fields be bound like public ones.
                field.setAccessible(true);
                Type fieldType = com.google.gson.jpush.internal.b.a(type.b(), raw, field.getGenericType());
                List<String> fieldNames = getFieldNames(field);
                t previous = null;
                for (int i = 0, size = fieldNames.size(); i < size; ++i) {
                    String name = fieldNames.get(i);
                    // Only the first name can serialize; alternates are read-only, e.g. names [id,
                    // uid] give id serialize as computed and uid serialize false.
                    if (i != 0) {
                        serialize = false;
                    }
                    com.google.gson.jpush.a.a fieldToken = com.google.gson.jpush.a.a.a(fieldType);
                    boolean primitive = com.google.gson.jpush.internal.af.a(fieldToken.a());
                    t boundField = new r(this, name, serialize, deserialize, context, field, fieldToken, primitive);
                    t replaced = result.put(name, boundField);
                    // Keeps the first earlier entry that any of this field's names displaced; a
                    // later clash does not overwrite it.
                    if (previous == null) previous = replaced;
                }
                // A displaced entry means two fields share a name, e.g. a subclass and its
                // superclass both declaring count, so binding fails rather than silently dropping
                // one.
                if (previous != null) {
                    throw new IllegalArgumentException(declaredType
                            + z + previous.g);
                }
            }
            // Moves to the superclass, passing the current type and the class's generic superclass
            // to internal.b.a so the next pass reads fields from that level.
            type = com.google.gson.jpush.a.a.a(
                    com.google.gson.jpush.internal.b.a(type.b(), raw, raw.getGenericSuperclass()));
            raw = type.a();
        }
        return result;
    }

    /**
     * 返回此字段名称列表表示
     * 组成的第一个名称是字段名称，所有后续的
     * 名称是备用字段名称。
     */
    private List<String> getFieldNames(Field field) {
        com.google.gson.jpush.annotations.c annotation =
                field.getAnnotation(com.google.gson.jpush.annotations.c.class);
        List<String> fieldNames = new LinkedList<>();
        if (annotation == null) {
            // Without annotation c, the naming policy alone supplies the single name.
            fieldNames.add(fieldNamingPolicy.a(field));
        } else {
            // The annotation's a() is primary and each b() entry follows in declared order;
            // repeated names are not removed, so they clash in getBoundFields.
            fieldNames.add(annotation.a());
            for (String alternate : annotation.b()) {
                fieldNames.add(alternate);
            }
        }
        return fieldNames;
    }

    // True when the excluder rejects neither the field's type nor the field itself.
    private boolean includeField(Field f, boolean serialize) {
        return !excluder.a(f.getType(), serialize) && !excluder.a(f, serialize);
    }


    @Override
    public final <T> com.google.gson.jpush.al<T> a(com.google.gson.jpush.k gson, com.google.gson.jpush.a.a<T> type) {
        Class<? super T> raw = type.a();

        // Object.class.isAssignableFrom(int.class) is false, so primitive classes get no adapter
        // here.
        if (!Object.class.isAssignableFrom(raw)) {
            return null; // it's a primitive!
        }

        com.google.gson.jpush.internal.ae<T> constructor = constructorConstructor.a(type);
        return new s<>(constructor, getBoundFields(gson, type, raw), (byte) 0);
    }



    // z is stored XOR-encoded with a key cycling over five values.
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int i = 0;
        while (i < length) {
            char c1 = chars[i];
            int key;
            switch (i % 5) {
            case 0:
                key = 56;
                break;
            case 1:
                key = 125;
                break;
            case 2:
                key = 111;
                break;
            case 3:
                key = 51;
                break;
            default:
                key = 25;
                break;
            }
            // The key depends only on the index mod 5, e.g. index 7 uses the key for case 2.
            chars[i] = (char) (c1 ^ key);
            i++;
        }
        z = new String(chars).intern();
        
    }
}
