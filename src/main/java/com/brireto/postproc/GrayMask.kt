/*
 * Holds a row-major h×w byte mask in which a nonzero byte marks a set pixel. It offers counting, a
 * bounding box and conversion to and from an OpenCV Mat, and the init check makes every buffer
 * exactly h*w.
 */
package com.brireto.postproc

import org.opencv.core.CvType
import org.opencv.core.Mat

/** 单通道 8 位 0/1 掩码（对应 Python 的 HxW uint8 ndarray），行主序。 */
class GrayMask(val data: ByteArray, val h: Int, val w: Int) {
    init { require(data.size == h * w) { "GrayMask size ${data.size} != ${h}x$w" } }

    /**
     * Takes the column x before the row y.
     */
    operator fun get(x: Int, y: Int): Byte = data[y * w + x]

    fun copy() = GrayMask(data.copyOf(), h, w)

    fun countNonZero(): Int = data.count { it.toInt() != 0 }

    /** [x, y, x2, y2]（半开），空返回 null。 */
    fun bbox(): IntArray? {
        var minX = Int.MAX_VALUE; var maxX = -1
        var minY = Int.MAX_VALUE; var maxY = -1
        for (y in 0 until h) for (x in 0 until w) if (data[y * w + x].toInt() != 0) {
            if (x < minX) minX = x; if (x > maxX) maxX = x
            if (y < minY) minY = y; if (y > maxY) maxY = y
        }
        // A single set pixel at x=3, y=5 gives [3, 5, 4, 6]; maxX stays -1 only when no pixel is
        // set.
        return if (maxX < 0) null else intArrayOf(minX, minY, maxX + 1, maxY + 1)
    }

    fun toMat(): Mat {
        val m = Mat(h, w, CvType.CV_8UC1)
        m.put(0, 0, data)
        return m
    }

    companion object {
        fun zeros(h: Int, w: Int) = GrayMask(ByteArray(h * w), h, w)

        fun fromMat(m: Mat): GrayMask {
            val buf = ByteArray(m.rows() * m.cols())
            m.get(0, 0, buf)
            return GrayMask(buf, m.rows(), m.cols())
        }
    }
}
