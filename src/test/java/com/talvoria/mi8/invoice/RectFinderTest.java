/*
 * Checks OpenCV-based geometry helpers, the corner finder and the perspective crop on synthetic
 * images, so the expected corners and sizes are known exactly. Each image is a dark table with a
 * bright sheet filled in as a convex polygon; RectFinder's two arguments act as lower and upper
 * bounds, and raising the first one makes it reject a sheet it otherwise finds. The last test
 * feeds the found corners in two orders through PerspectiveTransformation and checks marker pixels
 * in the output.
 */
package com.talvoria.mi8.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The geometry and the rectangle finder the photo crop rests on, on images drawn here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RectFinderTest {

    @BeforeClass
    public static void loadOpenCV() {
        // OpenCV's native library must be loaded before any Mat is created; initDebug does that
        // in-process.
        assertTrue(OpenCVLoader.initDebug());
    }

    private static Mat table(Point... sheet) {
        // Mat takes rows first: 900 rows by 1200 columns, a 1,080,000-pixel image.
        Mat img = new Mat(900, 1200, CvType.CV_8UC4, new Scalar(70, 55, 40, 255));
        if (sheet.length > 0) {
            Imgproc.fillConvexPoly(img, new MatOfPoint(sheet), new Scalar(235, 235, 225, 255));
        }
        return img;
    }

    private static void assertNear(Point expected, Point[] found) {
        for (Point p : found) {
            // Corner order is not fixed, so each expected corner only needs some found corner
            // within 12 pixels.
            if (Math.hypot(p.x - expected.x, p.y - expected.y) < 12) {
                return;
            }
        }
        throw new AssertionError(expected + " not among " + Arrays.toString(found));
    }

    @Test
    public void angleIsTheCosineAtTheThirdPointAndScalingMapsBack() {
        Point vertex = new Point(10, 10);
        // Vectors (10,0) and (0,30) from the vertex are perpendicular: cosine 0; the second pair
        // is 60 degrees apart (0.5), the third opposite (-1).
        assertEquals(0, GeomUtils.angle(new Point(20, 10), new Point(10, 40), vertex), 1e-9);
        assertEquals(0.5, GeomUtils.angle(new Point(20, 10), new Point(15, 10 + 5 * Math.sqrt(3)), vertex), 1e-9);
        assertEquals(-1, GeomUtils.angle(new Point(20, 10), new Point(0, 10), vertex), 1e-9);
        MatOfPoint2f scaled = GeomUtils.scaleRectangle(new MatOfPoint2f(new Point(100, 50), new Point(3, 7)), 2.5);
        assertEquals(Arrays.asList(new Point(250, 125), new Point(7.5, 17.5)), Arrays.asList(scaled.toArray()));
        MatOfPoint ints = GeomUtils.toMatOfPointInt(new MatOfPoint2f(new Point(1.2, 3.7)));
        // 1.2 becomes 1 but 3.7 becomes 4, so conversion rounds rather than truncates.
        assertEquals(new Point(1, 4), ints.toArray()[0]);
        assertEquals(new Point(1, 4), GeomUtils.toMatOfPointFloat(ints).toArray()[0]);
    }

    @Test
    public void findsTheLargestSheetInSourceCoordinates() {
        Point[] sheet = {new Point(250, 150), new Point(1000, 200), new Point(960, 760), new Point(210, 720)};
        Mat img = table(sheet);
        // a smaller card lying beside it is also a rectangle, but not the largest
        Imgproc.fillConvexPoly(img, new MatOfPoint(new Point(20, 20), new Point(180, 20), new Point(180, 120), new Point(20, 120)),
                new Scalar(200, 200, 255, 255));
        MatOfPoint2f found = new RectFinder(0.20, 0.98).findRectangle(img);
        assertNotNull(found);
        assertEquals(4, found.rows());
        for (Point corner : sheet) {
            assertNear(corner, found.toArray());
        }
    }

    @Test
    public void noCornersWhenNothingFitsTheAreaLimits() {
        assertNull(new RectFinder(0.20, 0.98).findRectangle(table()));
        // 200x150 of 1200x900 is under 20% of the image
        assertNull(new RectFinder(0.20, 0.98).findRectangle(
                table(new Point(500, 400), new Point(700, 400), new Point(700, 550), new Point(500, 550))));
        // a sheet kept out by a higher lower limit
        Point[] sheet = {new Point(300, 200), new Point(900, 200), new Point(900, 700), new Point(300, 700)};
        assertNotNull(new RectFinder(0.20, 0.98).findRectangle(table(sheet)));
        assertNull(new RectFinder(0.40, 0.98).findRectangle(table(sheet)));
    }

    @Test
    public void straightensTheSheetWithItsTopLeftMarkInPlace() {
        Bitmap photo = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(60, 50, 40));
        Path sheet = new Path();
        sheet.moveTo(200, 120);
        sheet.lineTo(820, 180);
        sheet.lineTo(790, 600);
        sheet.lineTo(170, 540);
        sheet.close();
        Paint paint = new Paint();
        paint.setColor(Color.rgb(240, 240, 232));
        canvas.drawPath(sheet, paint);
        paint.setColor(Color.RED);
        // Red marks the sheet's top-left corner and blue its bottom-right, so their places in the
        // output show orientation.
        canvas.drawCircle(240, 170, 18, paint);
        paint.setColor(Color.BLUE);
        canvas.drawCircle(760, 560, 18, paint);

        Mat src = ImageUtils.bitmapToMat(photo);
        MatOfPoint2f corners = new RectFinder(0.20, 0.98).findRectangle(src);
        assertNotNull(corners);
        // the corners come in any order; the result is upright either way
        Point[] p = corners.toArray();
        // p[2], p[0], p[3], p[1] is a scrambled order; the transform must sort corners itself to
        // give the same result.
        for (MatOfPoint2f order : Arrays.asList(corners, new MatOfPoint2f(p[2], p[0], p[3], p[1]))) {
            Bitmap upright = ImageUtils.matToBitmap(new PerspectiveTransformation().transform(src, order));
            // Width follows the top edge, √(620² + 60²) ≈ 623; height follows the left edge, √(30²
            // + 420²) ≈ 421.
            assertEquals(623, upright.getWidth(), 10);
            assertEquals(421, upright.getHeight(), 10);
            assertEquals(Color.RED, upright.getPixel(44, 47));
            assertEquals(Color.BLUE, upright.getPixel(upright.getWidth() - 35, upright.getHeight() - 39));
            assertEquals(Color.rgb(240, 240, 232), upright.getPixel(upright.getWidth() / 2, upright.getHeight() / 2));
        }
    }
}
