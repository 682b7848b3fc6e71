package com.talvoria.mi8.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the phone does for the app under Robolectric: starts the launcher activity from the manifest, starts
 * each activity the app asks for, lets time pass on the main thread, and shows what is on the screen.
 * Used by the start command (AppStart) and by the tests.
 */
public final class Phone {
    private Phone() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the MAIN/LAUNCHER activity, as a tap on the app icon does. */
    public static Activity launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(intent);
    }

    /** Starts the activity the intent names and brings it to the foreground. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the next activity the app asked for, or returns null when it asked for none. */
    public static Activity next() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        ComponentName component = intent.resolveActivity(app().getPackageManager());
        return start(intent.setComponent(component));
    }

    /** Waits until the app asks for an activity (HTTP callbacks start them from other threads), then starts it. */
    public static Activity awaitNext(long timeoutMillis) {
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null, timeoutMillis);
        return next();
    }

    /** Runs the services the app started (Robolectric only records them): each handles its intent, then stops. */
    @SuppressWarnings("unchecked")
    public static void runServices() {
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
                } else {
                    Robolectric.buildService((Class<? extends Service>) type, intent).create().startCommand(0, 1).destroy();
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets the given time pass on the main thread. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main thread until the condition holds (background work such as HTTP calls goes on meanwhile). */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** The texts the screen shows, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            } else if (hint != null && hint.length() > 0) {
                texts.add("[" + hint + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the screen into a PNG file. */
    public static File screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
