/*
 * Draws the scanning overlay on top of the camera preview. Each onDraw shades everything outside
 * the camera manager's framing rectangle, outlines it, and draws a pulsing line across its middle.
 * It also draws the candidate points collected since the last draw, then schedules a redraw of the
 * frame area 80 ms later. The point list is swapped and appended under this object's lock, since
 * onDraw and addPossibleResultPoint both touch it.
 */
package com.talvoria.mi8.invoice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * 覆盖在相机预览上的取景框：四周半透明遮罩、边框、扫描线和可能的定位点
 */
public final class ViewfinderView extends View {

    /**
     * Alpha steps for the scan line, one per frame, rising to full and falling back, so one pulse
     * spans eight frames, about 640 ms at 80 ms each.
     */
    private static final int[] SCANNER_ALPHA = {0, 64, 128, 192, 255, 192, 128, 64};
    private static final long ANIMATION_DELAY = 80L;
    private static final int MASK_COLOR = 0x60000000;
    private static final int FRAME_COLOR = Color.WHITE;
    private static final int LASER_COLOR = 0xFF00C853;
    private static final int POINT_COLOR = 0xC0FFBD21;
    private static final int MAX_RESULT_POINTS = 20;

    /**
     * Until setCameraManager is called, onDraw returns without drawing anything.
     */
    private CameraManager cameraManager;
    private final Paint paint;
    private int scannerAlpha;
    private List<ResultPoint> possibleResultPoints;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        possibleResultPoints = new ArrayList<ResultPoint>(5);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (cameraManager == null) {
            return;
        }
        Rect frame = cameraManager.getFramingRect();
        Rect previewFrame = cameraManager.getFramingRectInPreview();
        if (frame == null || previewFrame == null) {
            return;
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // 取景框外的遮罩
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MASK_COLOR);
        // Four bands cover the areas above, left of, right of and below the frame; the +1 on the
        // right and bottom edges leaves those edge pixels unshaded.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        // 边框
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(FRAME_COLOR);
        canvas.drawRect(frame, paint);

        // 中间的扫描线
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(LASER_COLOR);
        paint.setAlpha(SCANNER_ALPHA[scannerAlpha]);
        // The index wraps modulo 8, so after 64 it returns to 0 and the pulse repeats.
        scannerAlpha = (scannerAlpha + 1) % SCANNER_ALPHA.length;
        int middle = frame.height() / 2 + frame.top;
        canvas.drawRect(frame.left + 2, middle - 1, frame.right - 1, middle + 2, paint);

        // 定位点（预览帧坐标换算到屏幕：帧横向，屏幕竖向）
        List<ResultPoint> points;
        synchronized (this) {
            // Takes the collected list and leaves a fresh one in its place, so each point is drawn
            // once and the drawing runs outside the lock.
            points = possibleResultPoints;
            possibleResultPoints = new ArrayList<ResultPoint>(5);
        }
        paint.setAlpha(255);
        paint.setColor(POINT_COLOR);
        // Preview coordinates are turned a quarter: a point's y runs leftward from the frame's
        // right edge and its x runs down from the top. So the frame width scales by the preview
        // height. For example, a 600 px frame over a 300 px preview height gives scaleX 2, and a
        // point with y 50 lands 100 px left of frame.right.
        float scaleX = frame.width() / (float) previewFrame.height();
        float scaleY = frame.height() / (float) previewFrame.width();
        for (ResultPoint point : points) {
            canvas.drawCircle(frame.right - point.getY() * scaleX, frame.top + point.getX() * scaleY, 6.0f, paint);
        }

        // Only the frame rectangle is redrawn on each repeat, which keeps the scan line animating.
        postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
    }

    public void drawViewfinder() {
        invalidate();
    }

    public void addPossibleResultPoint(ResultPoint point) {
        synchronized (this) {
            possibleResultPoints.add(point);
            if (possibleResultPoints.size() > MAX_RESULT_POINTS) {
                // Past 20 points the oldest are dropped: at 21 the first 11 are cleared, leaving
                // the newest 10.
                possibleResultPoints.subList(0, possibleResultPoints.size() - MAX_RESULT_POINTS / 2).clear();
            }
        }
    }
}
