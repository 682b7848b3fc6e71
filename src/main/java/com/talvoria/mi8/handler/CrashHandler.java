/*
 * Process-wide singleton that records uncaught exceptions. init installs it as the default handler
 * and keeps the one it replaces. uncaughtException writes the thread name and stack trace to a new
 * file under files/crash, then passes the exception on to that earlier handler.
 */
package com.talvoria.mi8.handler;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * 记录未捕获的异常到 files/crash 目录，然后交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler INSTANCE = new CrashHandler();
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
        // The self check makes repeated init calls harmless; without it a second call would store
        // this as defaultHandler and delegate to itself.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        File dir = new File(context.getFilesDir(), "crash");
        dir.mkdirs();
        // One file per crash, named with the current millisecond time; try-with-resources closes
        // the writer even when writing fails.
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(dir, "crash-" + System.currentTimeMillis() + ".log")))) {
            writer.println("thread: " + thread.getName());
            ex.printStackTrace(writer);
        } catch (Exception e) {
            Log.e("CrashHandler", "写入崩溃日志失败", e);
        }
        // Null when no handler was installed before init, and then the crash is only written to
        // the file.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
