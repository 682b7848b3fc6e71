/*
 * Background thread with its own Looper that hosts a DecodeHandler. The constructor builds the
 * decode hints: it copies the base hints, chooses a default set of QR, Data Matrix and common 1D
 * formats when none are given, and adds the character set if any and the result point callback.
 * run creates the handler and then releases a latch, so getHandler waits until the handler exists
 * unless it is interrupted.
 */
package com.talvoria.mi8.invoice;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPointCallback;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * 解码线程：持有 DecodeHandler，在后台解码预览帧
 */
final class DecodeThread extends Thread {

    private final MainActivity activity;
    private final Map<DecodeHintType, Object> hints;
    private Handler handler;
    /**
     * Count of one, released once in run after handler is assigned.
     */
    private final CountDownLatch handlerInitLatch;

    DecodeThread(MainActivity activity, Collection<BarcodeFormat> decodeFormats, Map<DecodeHintType, ?> baseHints,
                 String characterSet, ResultPointCallback resultPointCallback) {
        this.activity = activity;
        handlerInitLatch = new CountDownLatch(1);
        hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        if (baseHints != null) {
            hints.putAll(baseHints);
        }
        // 未指定格式时：二维码及常用一维码
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            // An empty collection counts as unspecified too, so passing an empty set decodes these
            // seven formats.
            decodeFormats = EnumSet.of(BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX, BarcodeFormat.CODE_128,
                    BarcodeFormat.CODE_39, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
    }

    Handler getHandler() {
        try {
            // Blocks the caller until run has created the handler; if interrupted, it returns
            // handler as it stands, which can still be null.
            handlerInitLatch.await();
        } catch (InterruptedException ie) {
            // continue
        }
        return handler;
    }

    @Override
    public void run() {
        // The Looper must be prepared on this thread before the handler is created, because a
        // Handler built without a Looper binds to the current thread's one.
        Looper.prepare();
        handler = new DecodeHandler(activity, hints);
        handlerInitLatch.countDown();
        // loop blocks until the quit message makes DecodeHandler stop the looper.
        Looper.loop();
    }
}
