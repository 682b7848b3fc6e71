/*
 * Straightens a quadrilateral region into an upright rectangle. transform orders the four corners
 * and sizes the output from the longer edge of each opposite pair. It then builds the perspective
 * matrix that maps those corners onto the output's corners and warps the source into it.
 */
package com.talvoria.mi8.invoice;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * 发票矫正：把四个角点围成的四边形透视变换为正放的矩形
 */
public class PerspectiveTransformation {

    public Mat transform(Mat src, MatOfPoint2f corners) {
        Point[] sorted = sortCorners(corners.toArray());
        Point tl = sorted[0], tr = sorted[1], br = sorted[2], bl = sorted[3];
        // Taking the longer edge keeps detail; a top of 400 and a bottom of 380 give a width of
        // 400.
        double width = Math.max(distance(tl, tr), distance(bl, br));
        double height = Math.max(distance(tl, bl), distance(tr, br));
        MatOfPoint2f from = new MatOfPoint2f(tl, tr, br, bl);
        // The targets follow the same corner order as from, so each source corner lands on its
        // matching output corner.
        MatOfPoint2f to = new MatOfPoint2f(new Point(0, 0), new Point(width - 1, 0),
                new Point(width - 1, height - 1), new Point(0, height - 1));
        Mat matrix = Imgproc.getPerspectiveTransform(from, to);
        Mat result = new Mat();
        Imgproc.warpPerspective(src, result, matrix, new Size(Math.round(width), Math.round(height)));
        return result;
    }

    // 按 左上、右上、右下、左下 排序
    private Point[] sortCorners(Point[] points) {
        Point tl = points[0], tr = points[0], br = points[0], bl = points[0];
        for (Point p : points) {
            // Top-left has the smallest x+y and bottom-right the largest; top-right has the
            // largest x-y and bottom-left the largest y-x. For (10,10), (200,12), (205,300) and
            // (8,290), this gives tl (10,10), tr (200,12), br (205,300) and bl (8,290).
            if (p.x + p.y < tl.x + tl.y) tl = p;
            if (p.x + p.y > br.x + br.y) br = p;
            if (p.x - p.y > tr.x - tr.y) tr = p;
            if (p.y - p.x > bl.y - bl.x) bl = p;
        }
        return new Point[]{tl, tr, br, bl};
    }

    private double distance(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }
}
