// Stand-in for OpenCV's Android-only org.opencv.android.Utils, whose native code the desktop
// OpenCV jar (org.openpnp:opencv) lacks. It holds the one member the app calls: matToBitmap for
// a 3-channel RGB Mat into an ARGB_8888 bitmap of the same size.
package org.opencv.android

import android.graphics.Bitmap
import org.opencv.core.Mat

object Utils {
    @JvmStatic
    fun matToBitmap(mat: Mat, bitmap: Bitmap) {
        val w = mat.cols(); val h = mat.rows()
        val rgb = ByteArray(w * h * 3)
        // Unlike OpenCV, every Mat is read as 3-channel, unchecked.
        mat.get(0, 0, rgb)
        val pixels = IntArray(w * h) { i ->
            val r = rgb[i * 3].toInt() and 0xFF
            val g = rgb[i * 3 + 1].toInt() and 0xFF
            val b = rgb[i * 3 + 2].toInt() and 0xFF
            (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
    }
}
