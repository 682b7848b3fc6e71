/*
 * Coordinates scanning with DecodeThread on the thread that creates it. The constructor resolves
 * message ids by resource name, starts the decode thread and the preview, and requests the first
 * frame. The camera sends each frame straight to the decode thread's handler, which answers here
 * with decode_succeeded or decode_failed. A failure requests the next frame, a success hands the
 * Result to the activity, and restart_preview asks for a frame again. quitSynchronously shuts this
 * down.
 */
package com.talvoria.mi8.invoice;

import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

import java.util.Collection;
import java.util.Map;

/**
 * 扫码界面的消息处理：预览 -> 解码 -> 成功/失败 的状态机
 */
public final class CaptureActivityHandler extends Handler {

    /**
     * PREVIEW means a frame request is outstanding, SUCCESS means waiting for a restart, and DONE
     * means quitSynchronously has run.
     */
    private enum State {
        PREVIEW, SUCCESS, DONE
    }

    private final MainActivity activity;
    private final DecodeThread decodeThread;
    private final CameraManager cameraManager;
    private State state;

    /**
     * Ids are looked up by resource name at run time, which is why handleMessage compares them
     * with if/else instead of switch.
     */
    private final int decodeId;
    private final int quitId;
    private final int succeededId;
    private final int failedId;
    private final int restartPreviewId;

    public CaptureActivityHandler(MainActivity activity, Collection<BarcodeFormat> decodeFormats,
                                  Map<DecodeHintType, ?> baseHints, String characterSet, CameraManager cameraManager) {
        this.activity = activity;
        this.cameraManager = cameraManager;
        decodeId = NGFakeR.getId(activity, "id", "decode");
        quitId = NGFakeR.getId(activity, "id", "quit");
        succeededId = NGFakeR.getId(activity, "id", "decode_succeeded");
        failedId = NGFakeR.getId(activity, "id", "decode_failed");
        restartPreviewId = NGFakeR.getId(activity, "id", "restart_preview");

        final ViewfinderView viewfinderView = activity.getViewfinderView();
        decodeThread = new DecodeThread(activity, decodeFormats, baseHints, characterSet, new ResultPointCallback() {
            @Override
            public void foundPossibleResultPoint(ResultPoint point) {
                viewfinderView.addPossibleResultPoint(point);
            }
        });
        decodeThread.start();
        // Starts in SUCCESS so the restartPreviewAndDecode call below passes its guard and issues
        // the first frame request.
        state = State.SUCCESS;

        // 开始预览和解码
        cameraManager.startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == restartPreviewId) {
            restartPreviewAndDecode();
        } else if (message.what == succeededId) {
            state = State.SUCCESS;
            // The state stays SUCCESS, so no new frame is requested until a restart_preview
            // message arrives.
            activity.handleDecode((Result) message.obj);
        } else if (message.what == failedId) {
            // 本帧未识别，继续取下一帧
            state = State.PREVIEW;
            // getHandler blocks until the decode thread has created its handler.
            cameraManager.requestPreviewFrame(decodeThread.getHandler(), decodeId);
        }
    }

    public void quitSynchronously() {
        state = State.DONE;
        cameraManager.stopPreview();
        // The quit message stops the decode thread's looper; join waits at most 500 ms and then
        // continues either way.
        Message quit = Message.obtain(decodeThread.getHandler(), quitId);
        quit.sendToTarget();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
        // Drops any decode results already queued, so handleDecode is not called after quitting.
        removeMessages(succeededId);
        removeMessages(failedId);
    }

    private void restartPreviewAndDecode() {
        // The guard blocks a second frame request while one is outstanding in PREVIEW, and any
        // request after DONE.
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            cameraManager.requestPreviewFrame(decodeThread.getHandler(), decodeId);
            activity.drawViewfinder();
        }
    }
}
