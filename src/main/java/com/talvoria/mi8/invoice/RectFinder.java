package com.talvoria.mi8.invoice;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/*
    主要功能为识别发票位置（边缘查找）

 */

public class RectFinder {

    private static final String DEBUG_TAG = "RectFinder";

    // 检测过程中使用到的常量
    private static final double DOWNSCALE_IMAGE_SIZE = 600.0;
    private static final int CANNY_THRESHOLD = 50;
    private static final int N = 5;  // 每个通道的检测级数：第0级用Canny，其余各级用阈值化

    // 按区域排序
    private static Comparator<MatOfPoint2f> AreaDescendingComparator = new Comparator<MatOfPoint2f>() {
        @Override
        public int compare(MatOfPoint2f lhs, MatOfPoint2f rhs) {
            double areaL = Imgproc.contourArea(lhs);
            double areaR = Imgproc.contourArea(rhs);
            return Double.compare(areaR, areaL);
        }
    };

    // 根据边缘范围设置阈值；过小或过大都不是发票
    private double areaLowerThresholdRatio;  // 边缘可能的最小尺寸与图像大小的比率
    private double areaUpperThresholdRatio;  // 边缘可能的最大尺寸与图像大小的比率

    /**
     * Both ratios are fractions of the searched image's area. For example, 0.2 and 0.98 on a
     * 600x400 image accept areas from 48000 to 235200.
     */
    public RectFinder(double areaLowerThresholdRatio, double areaUpperThresholdRatio) {
        this.areaLowerThresholdRatio = areaLowerThresholdRatio;
        this.areaUpperThresholdRatio = areaUpperThresholdRatio;
    }

    /**
     * Returns null when no contour qualifies. Otherwise returns the four corners of the largest
     * rectangle in src coordinates.
     */
    public MatOfPoint2f findRectangle(Mat src) {

        // 图像降采样，将图像缩放到最长边为DOWNSCALE_IMAGE_SIZE
        double ratio = DOWNSCALE_IMAGE_SIZE / Math.max(src.width(), src.height());
        // For example, 3000x2000 gives ratio 0.2 and a 600x400 image. Inputs whose longest side is
        // under 600 get a ratio above 1 and are enlarged.
        Size downscaledSize = new Size(src.width() * ratio, src.height() * ratio);  // 按图像比例放缩
        Log.d(DEBUG_TAG, "Before downscaling: " + src.size());
        Mat downscaled = new Mat(downscaledSize, src.type());  // size指矩阵尺寸,空间尺寸,根据type不同，每个值可以分配若干bit
        Log.d(DEBUG_TAG, "After downscaling: " + downscaled.size());
        Imgproc.resize(src, downscaled, downscaledSize);

        List<MatOfPoint2f> rectangles = findRectangles(downscaled);
        Log.d(DEBUG_TAG, rectangles.size() + " rectangles found.");

        if (rectangles.size() == 0) {
            Log.d(DEBUG_TAG, "No rectangles found.");
            return null;
        }

        Collections.sort(rectangles, AreaDescendingComparator);  // 看哪个边缘的面积更大，将其置于最前面
        Log.d(DEBUG_TAG, "Sorted rectangles.");

        MatOfPoint2f largest = rectangles.get(0);  // 最大区域的边缘识别
        Log.d(DEBUG_TAG, "Before scaling up: " + GeomUtils.pointsToString(largest));
        // Corners were found on the downscaled image, so they are multiplied by 1/ratio (5 in the
        // 3000x2000 example) to map back onto src.
        MatOfPoint2f upscaledRectangle = GeomUtils.scaleRectangle(largest, 1.0 / ratio);  // 最大边缘的坐标结果
        Log.d(DEBUG_TAG, "After scaling up: " + GeomUtils.pointsToString(upscaledRectangle));

        return upscaledRectangle;
    }

    // 这里主要是对图像的每个通道分别进行Canny边缘检测和多级阈值化，得到所有矩形；而findRectangle函数则是在所有矩形中找到最大的区域并返回
    public List<MatOfPoint2f> findRectangles(Mat src) {   // 边缘按照不同的颜色区域进行阈值检测

        // 中值滤波去噪
        Mat blurred = new Mat();
        // Blurring first reduces small-scale noise that Canny and the thresholds would otherwise
        // turn into extra contours.
        Imgproc.medianBlur(src, blurred, 9);     // void cv::medianBlur(InputArray src, OutputArray dst, int ksize)
        // src为图像本身；dst为图像的处理结果（即本函数的处理结果）；
        // ksize核尺寸，也就是检测中心像素的领域范围，该参数代入的值必须是奇数，且>1

        // 单通道图像，用于存放从滤波结果中拷贝出的某一个颜色通道
        Mat gray0 = new Mat(blurred.size(), CvType.CV_8U);  // CvType.CV_8U代表8bit无符号整型
        Mat gray = new Mat();

        // 存储图像
        List<MatOfPoint> contours = new ArrayList<>();   // 存储边缘区域信息
        List<MatOfPoint2f> rectangles = new ArrayList<>();

        // mixChannels的输入与输出列表
        ArrayList<Mat> sources = new ArrayList<>();  // 输入数组
        sources.add(blurred);  // 原图像
        ArrayList<Mat> destinations = new ArrayList<>();
        destinations.add(gray0);  // 目标接受图像

        // src needs at least three channels, since channels 0 to 2 are copied out below. Areas are
        // judged against this image's own size, so when called from findRectangle they are in
        // downscaled pixels.
        int imageArea = src.rows() * src.cols();  // 图像面积，用于计算边缘区域的上下限

        // find squares in every color plane of the image
        for (int c = 0; c < 3; c++) {
            int ch[] = {c, 0};  // 将输入的第c通道拷贝到输出的第0通道
            MatOfInt fromTo = new MatOfInt(ch);
            Core.mixChannels(sources, destinations, fromTo);  // 将输入数组的某个通道拷贝到输出数组的相应通道中去 mixChannels(const Mat* srcv, int nsrc, Mat* dstv, int ndst, const int* fromTo, size_t npairs)

            // 在当前选定的通道中逐级检测
            for(int level = 0; level < N; level++) {
                // Levels 1 to 4 threshold instead, at (level+1)*255/N in integer arithmetic: 102,
                // 153, 204 and 255.
                if (level == 0) {
                    // Level 0 uses Canny edges with thresholds 0 and 50, then a 3x3 dilation that
                    // joins small gaps, so a broken border can still close into one contour.
                    Imgproc.Canny(gray0, gray, 0, CANNY_THRESHOLD);
                    // 指定最低和最高阈值，通过滞后阈值进行边缘连接
                    // void cvCanny( constCvArr* image, CvArr* edges, double threshold1, double threshold2, int aperture_size=3 )
//            image – 输入图像（一般为灰度图）；edges- 输出边缘图；threshold1 - 阈值1（低阈值下限）；
//            threshold2 – 阈值2（高阈值上限）；apertureSize- 孔径大小（一般为3）；

                    Imgproc.dilate(gray, gray, Mat.ones(new Size(3, 3), CvType.CV_8U));
                    // void dilate(InputArray src, OutputArray dst, InputArray kernel, Point anchor=Point(-1,-1), int iterations=1,
                    // int borderType=BORDER_CONSTANT, const Scalar& borderValue=morphologyDefaultBorderValue())
                    // src:输入图像，即源图像，填Mat类的对象即可。该函数对通道数无限制，单通道、三通道、四通道均可以，但需要注意，对于多通道图像，每个通道都是独立处理的；
                    // dst:输出图像，即目标图像，需要和源图片有一样的尺寸和类型。
                    // element:膨胀操作核，这里使用3x3的全1核。
                    // anchor:锚的位置，其有默认值（-1，-1），表示锚位于中心。
                    // iterations:迭代使用函数的次数，默认值为1。
                    // borderType:用于推断图像外部像素的某种边界模式。默认值为BORDER_CONSTANT。
                } else {
                    // 对图像进行阈值操作 对每个像素使用方程gray = (src(x,y) > (l+1)*255/N) ? 255 : 0执行阈值
                    Imgproc.threshold(gray0, gray, (level + 1) * 255 / N, 255, Imgproc.THRESH_BINARY);
                }

                // 查找当前阈值图像灰度级的轮廓并将它们存入列表
                // void findContours(Mat image, List<MatOfPoint> contours, Mat hierarchy, int mode, int method)
                Imgproc.findContours(gray, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
                //image：输入图像，比如CV_8UC1格式的灰度图像；contours：检测到的轮廓向量，如vector<vector<Point>> contours；
                //hierarchy：输出轮廓的层次信息，如vector<Vec4i> hierarchy；
                //mode：轮廓检索模式，这里为RETR_LIST，检索所有轮廓且不建立层次关系
                //method：轮廓的近似办法，有四种，分别是CV_CHAIN_APPROX_NONE，CV_CHAIN_APPROX_SIMPLE，CV_CHAIN_APPROX_TC89_L1， CV_CHAIN_APPROX_TC89_KCOS

                for (MatOfPoint contour : contours) {
                    // 进行近似轮廓，考虑到输入图像内容变化，我们的近似轮廓以每个轮廓周长的2%为基准
                    // void approxPolyDP(Mat curve,Mat approxCurve, double epsilon, bool closed)
                    // curve: 输入的图像的轮廓点，可以是数组类型的，也可以是Mat类型；epsilon:近似精度，epsilon越小，折线的形状越“接近”曲线.
                    // closed- 如果为true，则说明近似曲线是闭合的——它的第一个点和最后一个点相连接。否则，曲线是不闭合的
                    MatOfPoint2f approxCurve_tmp = GeomUtils.toMatOfPointFloat(contour);  // 浮点坐标的轮廓信息
                    // Epsilon is 2% of the closed perimeter, e.g. 20 px for a contour 1000 px
                    // long. Larger values merge more corners away.
                    double approxDistance = Imgproc.arcLength(approxCurve_tmp, true) * 0.02;  // Imgproc.arcLength(approxCurve_tmp, true)算出了总的长度
                    MatOfPoint2f approxCurve = new MatOfPoint2f();   // 近线结果容器
                    // 用多边形曲线(epsilon Usually set to a small fraction of the input contour’s perimeter)逼近轮廓(approxDistance approximation)
                    Imgproc.approxPolyDP(approxCurve_tmp, approxCurve, approxDistance, true);

                    //我们的近似形状轮廓应为4个点——>矩形
                    if (isRectangle(approxCurve, imageArea)) {
                        // The same outline may be found in several channels and levels. Duplicates
                        // are kept here, and only the later sort picks one.
                        rectangles.add(approxCurve);
                    }
                }
            }
        }

        return rectangles;
    }

    // 判断近似轮廓是否为一个矩形：四个顶点的凸多边形，面积在阈值范围内，且各内角接近90度；imageArea是图像面积
    private boolean isRectangle(MatOfPoint2f polygon, int imageArea) {
        // isContourConvex below takes integer points, so an integer copy is made up front.
        MatOfPoint polygonInt = GeomUtils.toMatOfPointInt(polygon);

        // rows的回归值为近似轮廓的顶点个数
        if (polygon.rows() != 4) {
            return false;
        }

        // 研究轮廓面积并去掉太小或太大的轮廓
        double area = Math.abs(Imgproc.contourArea(polygon));   // 精确地计算出轮廓围起来的面积
        if (area < areaLowerThresholdRatio * imageArea || area > areaUpperThresholdRatio * imageArea) {
            return false;
        }

        // 矩形轮廓必须是凸的
        if (!Imgproc.isContourConvex(polygonInt)) {
            return false;
        }

        // 各角余弦绝对值的最大值须小于0.3，即各角接近90度
        double maxCosine = 0;
        // The indices 0 to 3 used below exist only because of the four-vertex check above, so that
        // check must stay first.
        Point[] approxPoint = polygon.toArray();
        // j = 2, 3, 4 tests the corners at vertices 1, 2 and 3, each with its two neighbours.
        // Vertex 0 is not tested directly.
        for (int j = 2; j < 5; j++) {
            double cosine = Math.abs(GeomUtils.angle(approxPoint[j % 4], approxPoint[j - 2], approxPoint[j - 1]));
            maxCosine = Math.max(cosine, maxCosine);
        }
        // Read as a cosine, 0.3 allows corners of about 72.5° to 107.5°.
        if (maxCosine >= 0.3) {
            return false;
        }

        return true;
    }

}
