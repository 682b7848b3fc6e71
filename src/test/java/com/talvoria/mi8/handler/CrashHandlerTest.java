/*
 * Checks that CrashHandler, once initialised, writes an uncaught exception to a file in the app's
 * crash folder and then passes the same exception on to the default handler that was set before
 * it. The test puts in a recording handler first so it can see what is passed on. It calls the new
 * default handler directly on the test thread and restores the original handler in finally, so
 * later tests are not affected.
 */
package com.talvoria.mi8.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talvoria.mi8.start.Phone;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void recordsTheCrashThenHandsItOn() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        // This recorder has to be the default before init, so that it is the handler CrashHandler
        // passes exceptions on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.set(e));
        try {
            CrashHandler.getInstance().init(Phone.app());
            IllegalStateException crash = new IllegalStateException("boom");
            // Calls whatever is now the default, which init is expected to have replaced with
            // CrashHandler.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, handedOn.get());
            File[] logs = new File(Phone.app().getFilesDir(), "crash").listFiles();
            // Exactly one log is expected, so an earlier crash file in this folder would fail the
            // test.
            assertEquals(1, logs.length);
            assertTrue(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").contains("IllegalStateException: boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
