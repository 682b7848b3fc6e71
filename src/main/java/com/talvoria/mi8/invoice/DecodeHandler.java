/*
 * Runs on the decode thread's looper. A decode message carries a frame's bytes with its width and
 * height. The frame is cropped through the activity's CameraManager, binarized and decoded with
 * one MultiFormatReader reused for every frame. The outcome returns to the activity's handler as
 * decode_succeeded with the Result, or as decode_failed. A quit message stops the looper and
 * clears running, so later messages are ignored.
 */
package com.talvoria.mi8.invoice;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Map;

/**
 * 在解码线程中用 zxing 解码一帧预览数据，结果发回 CaptureActivityHandler
 */
final class DecodeHandler extends Handler {

    private final MainActivity activity;
    private final MultiFormatReader multiFormatReader;
    private final int decodeId;
    private final int quitId;
    private final int succeededId;
    private final int failedId;
    /**
     * Once false, every later message, decode requests included, is dropped.
     */
    private boolean running = true;

    DecodeHandler(MainActivity activity, Map<DecodeHintType, Object> hints) {
        multiFormatReader = new MultiFormatReader();
        multiFormatReader.setHints(hints);
        this.activity = activity;
        decodeId = NGFakeR.getId(activity, "id", "decode");
        quitId = NGFakeR.getId(activity, "id", "quit");
        succeededId = NGFakeR.getId(activity, "id", "decode_succeeded");
        failedId = NGFakeR.getId(activity, "id", "decode_failed");
    }

    @Override
    public void handleMessage(Message message) {
        if (!running) {
            return;
        }
        // id 由 getIdentifier 得来，不是常量，不能用 switch
        if (message.what == decodeId) {
            // arg1 and arg2 are the camera width and height set by
            // CameraManager.requestPreviewFrame.
            decode((byte[]) message.obj, message.arg1, message.arg2);
        } else if (message.what == quitId) {
            running = false;
            // Quitting the looper ends Looper.loop in DecodeThread.run, so the thread finishes.
            Looper.myLooper().quit();
        }
    }

    private void decode(byte[] data, int width, int height) {
        Result rawResult = null;
        PlanarYUVLuminanceSource source = activity.getCameraManager().buildLuminanceSource(data, width, height);
        // With no viewfinder rectangle the frame is not decoded and a failure is reported, which
        // leads to another frame request.
        if (source != null) {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            try {
                // decodeWithState uses the hints set once in the constructor instead of applying
                // them again for each frame.
                rawResult = multiFormatReader.decodeWithState(bitmap);
            } catch (ReaderException re) {
                // 本帧未识别
            } finally {
                // reset runs after every attempt, whether it succeeded or threw.
                multiFormatReader.reset();
            }
        }
        Handler handler = activity.getHandler();
        // With no handler from the activity, the result of this frame is dropped.
        if (handler == null) {
            return;
        }
        if (rawResult != null) {
            Message.obtain(handler, succeededId, rawResult).sendToTarget();
        } else {
            Message.obtain(handler, failedId).sendToTarget();
        }
    }
}
