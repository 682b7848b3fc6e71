package com.talvoria.mi8.start;

import android.app.Activity;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): the replacement servers come up with the app (HostApplication), the
 * launcher activity starts, and each screen the app opens is printed and saved under target/screens/ until
 * the first screen that waits for the user. Services the app starts (push) run as the phone would run them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity screen = Phone.launch();
        int n = 0;
        while (screen != null) {
            List<String> shown = null;
            Activity next = null;
            for (int second = 0; second < 10 && next == null; second++) {
                List<String> texts = Phone.texts(screen);
                if (!texts.equals(shown)) {
                    show(++n, screen, texts);
                    shown = texts;
                }
                Phone.idle(1000);
                Phone.runServices();
                next = Phone.next();
            }
            screen = next;
        }
    }

    private static void show(int n, Activity screen, List<String> texts) throws Exception {
        String name = screen.getClass().getSimpleName();
        File png = Phone.screenshot(screen, new File("target/screens/" + n + "-" + name + ".png"));
        System.out.println("== screen " + n + ": " + name + "  (" + png + ")");
        for (String text : texts) {
            System.out.println("   " + text);
        }
    }
}
