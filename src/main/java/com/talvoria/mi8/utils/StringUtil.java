/*
 * Turns text into a square QR code bitmap with ZXing, overlays a scaled logo on a white rounded
 * backing in the middle of such a bitmap, and hashes strings to MD5 hex. encode and addLogo are
 * separate calls: addLogo expects a QR bitmap at least QR_WIDTH pixels on each side, such as one
 * from encode.
 */
package com.talvoria.mi8.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

public class StringUtil {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    public static Bitmap encode(String url, int widthPix) {
        Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
        // Level Q can recover roughly a quarter of damaged codewords, so the code can still be
        // read with a logo covering its centre.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.Q);
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        BitMatrix matrix = null;
        try {
            matrix = new MultiFormatWriter().encode(url,
                    BarcodeFormat.QR_CODE, widthPix, widthPix, hints);
        } catch (WriterException e) {
            // Encoding failure gives null, so callers must check before using or passing the
            // result to addLogo.
            return null;
        }
        // The sizes come from the matrix, not widthPix, so the pixel array matches exactly what
        // the writer produced.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] data = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y))
                    data[y * width + x] = BLACK;
                else
                    data[y * width + x] = WHITE;// 二维码以外填充白色
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(data, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * 给二维码加上logo，logo与背景边缘有一点距离
     * @param context context
     * @param mBitmap 已生成的二维码图像
     * @param QR_WIDTH 二维码宽度
     * @param logoSize logo大小
     * @param logoId   做好的logo图像资源id
     */
    public static Bitmap addLogo(Context context, Bitmap mBitmap, int QR_WIDTH, int logoSize, int logoId) {
        Resources mResources = context.getResources();
        Drawable mQRDef = mResources.getDrawable(logoId);
        // Takes the top-left QR_WIDTH square; QR_WIDTH larger than mBitmap's width or height makes
        // createBitmap throw.
        Bitmap rawBitmap = Bitmap.createBitmap(mBitmap, 0, 0, QR_WIDTH, QR_WIDTH);
        // logoId must point to a bitmap drawable, or this cast throws ClassCastException.
        Bitmap mOverlayBmp = ((BitmapDrawable) mQRDef).getBitmap();
        Matrix matrix = new Matrix();
        int overLayW = mOverlayBmp.getWidth();
        int overLayH = mOverlayBmp.getHeight();
        // Each axis is scaled on its own, so aspect ratio is not kept: a 100x50 logo with logoSize
        // 60 scales by 0.6 and 1.2.
        matrix.setScale(logoSize * 1.0f / overLayW, logoSize * 1.0f / overLayH);
        mOverlayBmp = Bitmap.createBitmap(mOverlayBmp, 0, 0, overLayW, overLayH, matrix, true);
        Paint mPaint = new Paint();
        mPaint.setColor(WHITE);
        // Centres the logo: QR_WIDTH 300 and logoSize 60 give padding 120, and the white box spans
        // 117 to 183, three pixels past the logo on each side.
        int padding = (QR_WIDTH - logoSize) / 2;
        RectF mRectF = new RectF(padding - 3, padding - 3, padding + logoSize + 3, padding + logoSize + 3);
        Canvas canvas = new Canvas(rawBitmap);
        // The white box is drawn before the logo so the logo sits on top of it.
        canvas.drawRoundRect(mRectF, 10f, 10f, mPaint);
        canvas.drawBitmap(mOverlayBmp, padding, padding, null);
        return rawBitmap;
    }

    /**
     * 获取md5
     */
    public static String md5(String info) {
        try {
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            byte[] btInput = info.getBytes();
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            mdInst.update(btInput);
            byte[] md = mdInst.digest();
            String str = "";
            for (byte btmp : md)
                str += Integer.toHexString(0xFF & btmp).length() == 1 ? "0" + Integer.toHexString(0xFF & btmp) : Integer.toHexString(0xFF & btmp);
            return str;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // If MD5 is unavailable, an empty string is returned instead of a hash.
            return "";
        }
    }
}
