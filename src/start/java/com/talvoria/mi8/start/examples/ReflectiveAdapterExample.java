package com.talvoria.mi8.start.examples;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.internal.Excluder;
import com.google.gson.jpush.al;
import com.google.gson.jpush.annotations.c;
import com.google.gson.jpush.j;
import com.google.gson.jpush.k;
import com.google.gson.jpush.internal.a.q;
import com.google.gson.jpush.internal.f;
import com.google.gson.jpush.internal.s;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Example (J37): the push SDK's JSON layer asks the reflective factory q for the adapter of its message type,
 * writes a message and reads one back (an old name through the alternate, the transient field left out).
 */
public class ReflectiveAdapterExample {

    static class Message {
        @c(a = "msg_id", b = {"id"})
        String messageId;
        String title;
        List<String> tags;
        transient boolean shown;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        q factory = new q(new f(), new j(FieldNamingPolicy.IDENTITY), new s(Excluder.DEFAULT));
        al<Message> adapter = (al<Message>) factory.a(new k(new Gson()), com.google.gson.jpush.a.a.a(Message.class));

        Message message = new Message();
        message.messageId = "1001";
        message.title = "通知";
        message.tags = Arrays.asList("news", "hr");
        message.shown = true;
        System.out.println("written: " + adapter.toJson(message));

        Message back = adapter.fromJson("{\"id\":\"1002\",\"title\":\"公告\",\"tags\":[\"it\"],\"shown\":true}");
        System.out.println("read: id=" + back.messageId + " title=" + back.title + " tags=" + back.tags + " shown=" + back.shown);
        System.out.println("adapter for int: " + factory.a(new k(new Gson()), com.google.gson.jpush.a.a.a(int.class)));
    }
}
