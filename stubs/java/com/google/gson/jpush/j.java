/*
 * Stand-in for the push SDK's shaded copy of gson (not served by any registry): the field naming policy. It
 * hands on to gson's FieldNamingStrategy (e.g. FieldNamingPolicy.IDENTITY).
 */
package com.google.gson.jpush;

import com.google.gson.FieldNamingStrategy;

import java.lang.reflect.Field;

public class j {
    private final FieldNamingStrategy strategy;

    public j(FieldNamingStrategy strategy) {
        this.strategy = strategy;
    }

    public String a(Field field) {
        return strategy.translateName(field);
    }
}
