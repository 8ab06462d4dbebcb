/*
 * Loads the OpenCV native libraries once per process by trying two loader classes through
 * reflection and then a plain system library load, with a volatile flag and double-checked locking
 * so repeated calls return early.
 */
package com.brireto.postproc

/** Lazy OpenCV natives loader. */
object OpencvLoader {
    @Volatile private var loaded = false
    fun load() {
        if (loaded) return
        synchronized(this) {
            if (loaded) return
            // Try OpenCVLoader first, then nu.pattern.OpenCV, then the plain system library.
            try {
                val cls = Class.forName("org.opencv.android.OpenCVLoader")
                cls.getMethod("initLocal").invoke(null)   // static
            } catch (_: Throwable) {
                try {
                    val nu = Class.forName("nu.pattern.OpenCV")
                    nu.getMethod("loadLocally").invoke(null)
                } catch (_: Throwable) {
                    System.loadLibrary("opencv_java4")
                }
            }
            // This is reached only if no load step threw; a failing System.loadLibrary propagates
            // and leaves the flag false, so the next call retries.
            loaded = true
        }
    }
}
