/*
 * Converts between Android Bitmaps and OpenCV mats by hand, moving each pixel between a packed
 * ARGB int and four RGBA bytes. matToBitmap first widens one- and three-channel mats to four
 * channels, so both directions use the same byte layout.
 */
package com.talvoria.mi8.invoice;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Bitmap 与 Mat 互转（Mat 为 8 位 RGBA 四通道）
 */
public class ImageUtils {

    public static Mat bitmapToMat(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] rgba = new byte[w * h * 4];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // The shifts and byte casts pick the channels out of the packed int: bits 16-23 are
            // red, 8-15 green, 0-7 blue, and the unsigned shift by 24 gives alpha.
            rgba[i * 4] = (byte) (p >> 16);
            rgba[i * 4 + 1] = (byte) (p >> 8);
            rgba[i * 4 + 2] = (byte) p;
            rgba[i * 4 + 3] = (byte) (p >>> 24);
        }
        Mat mat = new Mat(h, w, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
        return mat;
    }

    public static Bitmap matToBitmap(Mat mat) {
        Mat rgba = new Mat();
        if (mat.channels() == 1) {
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
        } else if (mat.channels() == 3) {
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
        } else {
            // Any other channel count is read directly, with no conversion.
            rgba = mat;
        }
        int w = rgba.cols();
        int h = rgba.rows();
        byte[] bytes = new byte[w * h * 4];
        rgba.get(0, 0, bytes);
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            // The & 0xff undoes Java's signed bytes, so a stored 200 stays 200 instead of becoming
            // -56 before it is shifted.
            pixels[i] = ((bytes[i * 4 + 3] & 0xff) << 24) | ((bytes[i * 4] & 0xff) << 16)
                    | ((bytes[i * 4 + 1] & 0xff) << 8) | (bytes[i * 4 + 2] & 0xff);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
