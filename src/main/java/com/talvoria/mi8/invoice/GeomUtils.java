/*
 * Static, stateless geometry helpers for OpenCV corner sets: formatting points for logs, scaling
 * every coordinate by one factor, converting contours between integer and float point mats, and
 * measuring the cosine of the angle at a corner.
 */
package com.talvoria.mi8.invoice;

import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;

/**
 * 边缘检测用到的几何工具（RectFinder 调用）
 */
public class GeomUtils {

    // 角点坐标文本，用于调试日志
    public static String pointsToString(MatOfPoint2f points) {
        StringBuilder sb = new StringBuilder();
        for (Point p : points.toArray()) {
            sb.append('(').append(p.x).append(", ").append(p.y).append(") ");
        }
        // trim drops the space left after the last pair.
        return sb.toString().trim();
    }

    // 所有坐标乘以 factor（把缩小图上的角点映射回原图）
    public static MatOfPoint2f scaleRectangle(MatOfPoint2f original, double factor) {
        Point[] points = original.toArray();
        Point[] scaled = new Point[points.length];
        for (int i = 0; i < points.length; i++) {
            // A factor of 4 maps a corner at (100, 50) on a quarter-size image to (400, 200).
            scaled[i] = new Point(points[i].x * factor, points[i].y * factor);
        }
        return new MatOfPoint2f(scaled);
    }

    // 整数轮廓转浮点
    public static MatOfPoint2f toMatOfPointFloat(MatOfPoint mat) {
        MatOfPoint2f result = new MatOfPoint2f();
        mat.convertTo(result, org.opencv.core.CvType.CV_32FC2);
        return result;
    }

    // 浮点轮廓转整数
    public static MatOfPoint toMatOfPointInt(MatOfPoint2f mat) {
        MatOfPoint result = new MatOfPoint();
        mat.convertTo(result, org.opencv.core.CvType.CV_32SC2);
        return result;
    }

    // p0 处夹角（向量 p0->p1 与 p0->p2）的余弦
    public static double angle(Point p1, Point p2, Point p0) {
        double dx1 = p1.x - p0.x;
        double dy1 = p1.y - p0.y;
        double dx2 = p2.x - p0.x;
        double dy2 = p2.y - p0.y;
        // The result lies in [-1, 1]: 0 for a right angle, near 1 for a very sharp one, e.g. p0
        // (0,0), p1 (1,0), p2 (0,1) gives 0. The 1e-10 keeps a zero-length side from dividing by
        // zero; such a side yields 0.
        return (dx1 * dx2 + dy1 * dy2) / Math.sqrt((dx1 * dx1 + dy1 * dy1) * (dx2 * dx2 + dy2 * dy2) + 1e-10);
    }
}
