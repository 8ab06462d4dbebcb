package com.brireto.postproc

import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/**
 * Shared OpenCV helpers for postprocessing modules.
 */
object Cv {

    /** Resize an 8u GrayMask to (dstW, dstH) using INTER_LINEAR. */
    fun resize8u(m: GrayMask, dstW: Int, dstH: Int): GrayMask {
        val mat = m.toMat()
        val dst = Mat()
        Imgproc.resize(mat, dst, Size(dstW.toDouble(), dstH.toDouble()), 0.0, 0.0, Imgproc.INTER_LINEAR)
        val result = GrayMask.fromMat(dst)
        mat.release(); dst.release()
        return result
    }

    /** Crop a rectangular region from a GrayMask. */
    fun crop8u(m: GrayMask, top: Int, left: Int, cH: Int, cW: Int): GrayMask {
        val out = GrayMask.zeros(cH, cW)
        for (y in 0 until cH) {
            // The region must lie fully inside the source, because System.arraycopy throws on any
            // row that runs past the end of the data.
            val srcOff = (top + y) * m.w + left
            val dstOff = y * cW
            System.arraycopy(m.data, srcOff, out.data, dstOff, cW)
        }
        return out
    }

    /** Resize a FloatArray via OpenCV 32FC1 INTER_LINEAR. */
    fun resize32f(src: FloatArray, h: Int, w: Int, dstW: Int, dstH: Int): FloatArray {
        val srcMat = Mat(h, w, CvType.CV_32FC1)
        // src must hold exactly h * w values in row-major order.
        srcMat.put(0, 0, src)
        val dstMat = Mat()
        Imgproc.resize(srcMat, dstMat, Size(dstW.toDouble(), dstH.toDouble()), 0.0, 0.0, Imgproc.INTER_LINEAR)
        // The output buffer matches the resize target of dstH rows by dstW columns.
        val result = FloatArray(dstH * dstW)
        dstMat.get(0, 0, result)
        srcMat.release(); dstMat.release()
        return result
    }

    /** Simple erosion of a binary GrayMask with the given kernel. */
    fun erode8u(m: GrayMask, kernel: Mat): GrayMask {
        val mat = m.toMat()
        val dst = Mat()
        // The border is set to the largest value so pixels beyond the edge never erode the mask;
        // without it, shapes touching the edge would shrink inward there.
        Imgproc.erode(
            mat, dst, kernel, Point(-1.0, -1.0), 1, Core.BORDER_CONSTANT,
            Scalar(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE)
        )
        val result = GrayMask.fromMat(dst)
        mat.release(); dst.release()
        return result
    }

    /** Simple dilation of a binary GrayMask with the given kernel. */
    fun dilate8u(m: GrayMask, kernel: Mat): GrayMask {
        val mat = m.toMat()
        val dst = Mat()
        // A zero border keeps dilation from growing the mask in from outside the image.
        Imgproc.dilate(mat, dst, kernel, Point(-1.0, -1.0), 1, Core.BORDER_CONSTANT, Scalar(0.0))
        val result = GrayMask.fromMat(dst)
        mat.release(); dst.release()
        return result
    }

    /** Build an ELLIPSE kernel for given borderWidth. Caller must release. */
    fun ellipseKernel(borderWidth: Int): Mat {
        // Example: a borderWidth of 3 gives a 7 by 7 ellipse.
        return Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE,
            Size((2 * borderWidth + 1).toDouble(), (2 * borderWidth + 1).toDouble()))
    }

    /**
     * Flood fill on a Mat image.
     * Returns the fill area.
     */
    fun floodFill(image: Mat, mask: Mat, seedX: Int, seedY: Int, newVal: Double): Int {
        // OpenCV requires the mask to be two pixels wider and taller than the image; the return
        // value is the number of pixels filled.
        return Imgproc.floodFill(
            image, mask,
            Point(seedX.toDouble(), seedY.toDouble()),
            Scalar(newVal, newVal, newVal)
        )
    }

    /** Connected components on a binary GrayMask (8-connectivity). */
    fun connectedComponents(m: GrayMask): Pair<Int, IntArray> {
        val mat = m.toMat()
        val labels = Mat()
        // Label 0 is the background, so n counts the components plus one.
        val n = Imgproc.connectedComponents(mat, labels, 8, CvType.CV_32S)
        mat.release()
        val results = IntArray(m.h * m.w)
        labels.get(0, 0, results)
        labels.release()
        return n to results
    }

    /**
     * Connected components with stats (area, bbox, etc.).
     * Returns Triple(numLabels, labelsArray, statsArray).
     * statsArray layout: [label*5 + {0:left,1:top,2:width,3:height,4:area}]
     */
    fun connectedComponentsWithStats(m: GrayMask): Triple<Int, IntArray, IntArray> {
        val mat = m.toMat()
        val labels = Mat()
        val stats = Mat()
        val centroids = Mat()
        val n = Imgproc.connectedComponentsWithStats(mat, labels, stats, centroids, 8, CvType.CV_32S)

        val labelArr = IntArray(m.h * m.w)
        labels.get(0, 0, labelArr)
        // Each label takes five ints; the background is label 0 at offset 0.
        val statArr = IntArray(n * 5)
        stats.get(0, 0, statArr)

        // Centroids are computed by OpenCV but not returned.
        mat.release(); labels.release(); stats.release(); centroids.release()
        return Triple(n, labelArr, statArr)
    }
}
