/*
 * Owns the single Camera used for scanning. openDriver opens it if needed and binds it to the
 * surface. It also picks the supported preview size whose aspect ratio is closest to the screen's,
 * turns on continuous focus when offered, and records the screen and camera resolutions.
 * requestPreviewFrame delivers one frame to a handler. buildLuminanceSource crops that frame to
 * the viewfinder square, mapped from portrait screen coordinates into the landscape preview. The
 * two framing rectangles are cached until closeDriver clears them.
 */
package com.talvoria.mi8.invoice;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * 扫码相机管理：打开/配置相机、预览、取帧和取景框位置
 */
public final class CameraManager {

    private static final String TAG = CameraManager.class.getSimpleName();

    /**
     * Lower bound, in pixels, for the side of the square viewfinder.
     */
    private static final int MIN_FRAME_SIZE = 240;

    private final Context context;
    /**
     * Package-private rather than private, so other classes in this package can reach the camera
     * directly.
     */
    Camera camera;
    private Point screenResolution;
    private Point cameraResolution;
    private Rect framingRect;
    private Rect framingRectInPreview;
    /**
     * Records whether startPreview has run, so start and stop are not repeated on the camera.
     */
    private boolean previewing;

    public CameraManager(Context context) {
        this.context = context;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        Camera theCamera = camera;
        // Reuses a camera that is already open, so a second openDriver call only rebinds the
        // surface and reapplies the settings.
        if (theCamera == null) {
            // Camera.open() with no argument opens the first back-facing camera and can return
            // null when there is none, hence the check.
            theCamera = Camera.open();
            if (theCamera == null) {
                throw new IOException("Camera.open() failed to return object from driver");
            }
            camera = theCamera;
        }
        theCamera.setPreviewDisplay(holder);
        // 竖屏预览
        theCamera.setDisplayOrientation(90);

        // Screen size in pixels, portrait when held upright. The 90-degree rotation above changes
        // only what is drawn, so preview frames stay landscape and the later mapping swaps axes.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenResolution = new Point(dm.widthPixels, dm.heightPixels);
        Camera.Parameters parameters = theCamera.getParameters();
        Camera.Size best = parameters.getPreviewSize();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            // 取与屏幕（横向）比例最接近的预览尺寸
            double screenRatio = (double) Math.max(dm.widthPixels, dm.heightPixels) / Math.min(dm.widthPixels, dm.heightPixels);
            double bestDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                double diff = Math.abs((double) size.width / size.height - screenRatio);
                // best starts as the current preview size, but bestDiff starts at the maximum, so
                // the first listed size always replaces it. On equal ratios the wider size wins,
                // so 1920x1080 beats 1280x720.
                if (best == null || diff < bestDiff || (diff == bestDiff && size.width > best.width)) {
                    best = size;
                    bestDiff = diff;
                }
            }
            parameters.setPreviewSize(best.width, best.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        theCamera.setParameters(parameters);
        // The resolution is read back from the camera after setParameters, not taken from best, so
        // it matches what the camera reports.
        Camera.Size size = theCamera.getParameters().getPreviewSize();
        cameraResolution = new Point(size.width, size.height);
        Log.i(TAG, "Camera resolution: " + cameraResolution + ", screen: " + screenResolution);
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            // The cached rectangles are built from this camera's resolutions, so they are dropped
            // and rebuilt after the next open.
            framingRect = null;
            framingRectInPreview = null;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
            previewing = false;
        }
    }

    /** 闪光灯开关（环境光管理调用） */
    public synchronized void setTorch(boolean newSetting) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        String mode = newSetting ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        // If the device lists no such flash mode, or no flash modes at all, the parameters are
        // left untouched.
        if (flashModes != null && flashModes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    /** 取下一帧预览数据，交给 handler 的 message 消息 */
    public synchronized void requestPreviewFrame(final Handler handler, final int message) {
        // One-shot: each call delivers at most one frame, with arg1 and arg2 set to the camera
        // width and height and obj to the raw bytes. The caller must ask again for every further
        // frame.
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // cameraResolution is read when the frame arrives, outside the synchronized
                    // method.
                    if (handler != null && cameraResolution != null) {
                        handler.obtainMessage(message, cameraResolution.x, cameraResolution.y, data).sendToTarget();
                    }
                }
            });
        }
    }

    /** 屏幕上的取景框 */
    public synchronized Rect getFramingRect() {
        if (framingRect == null) {
            if (camera == null || screenResolution == null) {
                return null;
            }
            // The side is five eighths of the shorter screen edge, but at least 240. A 1080x1920
            // screen gives 675, centred at left 202, top 622.
            int size = Math.max(MIN_FRAME_SIZE, Math.min(screenResolution.x, screenResolution.y) * 5 / 8);
            int left = (screenResolution.x - size) / 2;
            int top = (screenResolution.y - size) / 2;
            framingRect = new Rect(left, top, left + size, top + size);
        }
        return framingRect;
    }

    /** 取景框在预览帧（横向）中的位置 */
    public synchronized Rect getFramingRectInPreview() {
        if (framingRectInPreview == null) {
            Rect frame = getFramingRect();
            if (frame == null || cameraResolution == null) {
                return null;
            }
            // 预览帧横向，屏幕竖向：x 对应帧的 y
            Rect rect = new Rect();
            // Screen y maps to frame x and screen x to frame y, each scaled. For a 1080x1920
            // screen, a 1280x720 camera and frame (202,622,877,1297), the result is left 414,
            // right 864, top 134, bottom 584.
            rect.left = frame.top * cameraResolution.x / screenResolution.y;
            rect.right = frame.bottom * cameraResolution.x / screenResolution.y;
            rect.top = frame.left * cameraResolution.y / screenResolution.x;
            rect.bottom = frame.right * cameraResolution.y / screenResolution.x;
            // Clips the result to the frame bounds so the crop never reaches outside the data.
            rect.intersect(0, 0, cameraResolution.x, cameraResolution.y);
            framingRectInPreview = rect;
        }
        return framingRectInPreview;
    }

    /** 按取景框裁出亮度数据 */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        // Null while the camera is closed or the resolutions are unknown, and the caller then
        // skips decoding.
        Rect rect = getFramingRectInPreview();
        if (rect == null) {
            return null;
        }
        // The final false asks for no horizontal flip of the cropped data.
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
                rect.width(), rect.height(), false);
    }
}
