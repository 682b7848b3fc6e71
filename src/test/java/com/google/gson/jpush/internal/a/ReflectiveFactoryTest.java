/*
 * Each test gets an adapter from q for one type, with identity field naming and gson's default
 * excluder, and checks the JSON it writes or the object it reads back. The cases are annotated
 * names and alternates, a transient field, a field with its own adapter class, a type variable
 * bound by a subclass, nested objects, a null for a primitive, a primitive type and two fields
 * with one name.
 */
package com.google.gson.jpush.internal.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.internal.Excluder;
import com.google.gson.jpush.al;
import com.google.gson.jpush.annotations.b;
import com.google.gson.jpush.annotations.c;
import com.google.gson.jpush.j;
import com.google.gson.jpush.k;
import com.google.gson.jpush.internal.f;
import com.google.gson.jpush.internal.s;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** J37: the shaded reflective adapter factory q over real gson. */
public class ReflectiveFactoryTest {

    static class Base<V> {
        V value;
    }

    /**
     * Binds V to Integer, so the inherited value must read back as an Integer. It is written after
     * Point's own fields.
     */
    static class Point extends Base<Integer> {
        int x;
        @c(a = "y_pos", b = {"yy"})
        int y;
        /**
         * The initializer's 5 lets the read test show that the field is neither written nor filled
         * from JSON.
         */
        transient int skip = 5;
        String label;
        List<String> tags;
        @b(a = Upper.class)
        String code;
    }

    static class Order {
        @c(a = "order_no")
        String number;
        @c(a = "cust")
        Customer customer;
    }

    static class Customer {
        @c(a = "cust_name")
        String name;
    }

    static class Dup {
        int x;
        @c(a = "x")
        int other;
    }

    /**
     * Upper-cases on write and lower-cases on read, so "ab" written as "AB" and "CD" read as "cd"
     * show that this adapter ran for code, not a plain string adapter.
     */
    static class Upper extends al<String> {
        @Override
        public void write(JsonWriter out, String value) throws IOException {
            out.value(value.toUpperCase());
        }

        @Override
        public String read(JsonReader in) throws IOException {
            return in.nextString().toLowerCase();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> al<T> adapter(Type type) {
        // IDENTITY naming keeps unannotated fields under their Java names, as the expected JSON
        // shows.
        q factory = new q(new f(), new j(FieldNamingPolicy.IDENTITY), new s(Excluder.DEFAULT));
        return (al<T>) factory.a(new k(new Gson()), com.google.gson.jpush.a.a.a(type));
    }

    @Test
    public void writesFieldsByNameAndReadsThemBack() throws IOException {
        al<Point> adapter = adapter(Point.class);
        Point p = new Point();
        p.x = 1;
        p.y = 2;
        p.skip = 9;
        p.label = "p";
        p.tags = Arrays.asList("a", "b");
        p.code = "ab";
        p.value = 7;
        assertEquals("{\"x\":1,\"y_pos\":2,\"label\":\"p\",\"tags\":[\"a\",\"b\"],\"code\":\"AB\",\"value\":7}",
                adapter.toJson(p));

        // Keys come in a different order from the written JSON. yy fills y through its alternate
        // name, skip and unknown are dropped, and the explicit null sets label to null.
        Point back = adapter.fromJson("{\"x\":3,\"yy\":4,\"skip\":8,\"unknown\":true,\"tags\":[\"c\"],"
                + "\"code\":\"CD\",\"value\":6,\"label\":null}");
        assertEquals(3, back.x);
        assertEquals(4, back.y);
        assertEquals(5, back.skip);
        assertNull(back.label);
        assertEquals(Arrays.asList("c"), back.tags);
        assertEquals("cd", back.code);
        assertEquals(Integer.valueOf(6), back.value);
    }

    @Test
    public void aNestedObjectUsesTheAnnotatedNamesToo() throws IOException {
        al<Order> adapter = adapter(Order.class);
        Order order = new Order();
        order.number = "A1";
        order.customer = new Customer();
        order.customer.name = "蓝舟";
        String json = adapter.toJson(order);
        assertEquals("{\"order_no\":\"A1\",\"cust\":{\"cust_name\":\"蓝舟\"}}", json);
        assertEquals("蓝舟", adapter.fromJson(json).customer.name);
    }

    @Test
    public void nullIntoAPrimitiveFieldLeavesIt() throws IOException {
        // A JSON null for a primitive field is skipped, so x keeps its default 0 while y_pos still
        // fills y.
        Point back = ReflectiveFactoryTest.<Point>adapter(Point.class).fromJson("{\"x\":null,\"y_pos\":2}");
        assertEquals(0, back.x);
        assertEquals(2, back.y);
    }

    @Test
    public void aPrimitiveTypeGetsNoAdapter() {
        // For a primitive type the call returns null instead of an adapter, and nothing is thrown.
        assertNull(adapter(int.class));
    }

    @Test
    public void twoFieldsWithOneNameThrow() {
        // x and other both map to "x", so building the adapter throws before any JSON is read.
        assertThrows(IllegalArgumentException.class, () -> adapter(Dup.class));
    }
}
