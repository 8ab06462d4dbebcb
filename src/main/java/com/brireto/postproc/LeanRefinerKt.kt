@file:JvmName("LeanRefinerKt")

package com.brireto.postproc

import org.opencv.core.CvType
import org.opencv.core.Mat

/**
 * 构造全 0 的 CV_8UC1 Mat（floodFill 的掩图用）。
 */
internal fun Mat2(h: Int, w: Int): Mat {
    // Mat.zeros gives the all-zero mask that floodFill needs in order to fill everywhere.
    return Mat.zeros(h, w, CvType.CV_8UC1)
}
