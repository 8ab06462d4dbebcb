/*
 * Runs the real InferenceEngine on a bench picture copied out of the assets and checks what it
 * writes and returns: overlay files at the paths given and a result map carrying size, instances
 * and business figures. A flat grey bitmap checks the case with nothing to find.
 */
package com.brireto.app.inference

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InferenceEngineTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val engine = InferenceEngine(context)

    /**
     * Copies assets/bench/<name> into the cache so the engine gets a real file path; each call
     * overwrites the copy.
     */
    private fun bench(name: String): File = File(context.cacheDir, name).also { f ->
        context.assets.open("bench/$name").use { i -> f.outputStream().use { i.copyTo(it) } }
    }

    /**
     * The engine returns untyped maps, so the instance list is cast here in one place.
     */
    @Suppress("UNCHECKED_CAST")
    private fun instances(out: Map<String, Any?>) = out["instances"] as List<Map<String, Any?>>

    @Test
    fun runFromFileWritesItsOverlayAndReturnsTheResultMap() {
        val overlay = File(context.cacheDir, "overlay.jpg")
        val out = engine.runFromFile(bench("pork_belly.jpg").path, null, overlay.path)
        assertTrue(overlay.length() > 0)
        assertEquals(overlay.path, out["overlayPath"])
        // The bench picture is 640 by 480, and the map reports that size.
        assertEquals(listOf(640, 480), listOf(out["width"], out["height"]))
        // Both class ids, 0 and 1, must be found in the pork-belly picture.
        assertEquals(setOf(0, 1), instances(out).map { it["cls"] }.toSet())
        @Suppress("UNCHECKED_CAST")
        val lean = (out["business"] as Map<String, Any?>)["lean_rate"] as Double
        // The range is loose because the lean rate depends on the model; on failure the message
        // carries the value.
        assertTrue("lean rate $lean", lean in 0.3..0.6)
    }

    @Test
    fun runFromBitmapWritesTheNormalAndDebugOverlays() {
        val bitmap = BitmapFactory.decodeFile(bench("pork_belly.jpg").path)
        val normal = File(context.cacheDir, "normal.jpg")
        val debug = File(context.cacheDir, "debug.jpg")
        // The fifth argument asks for the debug overlay as well as the normal one.
        val out = engine.runFromBitmap(bitmap, null, null, normal.path, debug.path)
        assertEquals(normal.path, out["overlayPath"])
        assertEquals(debug.path, out["debugOverlayPath"])
        val drawnNormal = BitmapFactory.decodeFile(normal.path)
        val drawnDebug = BitmapFactory.decodeFile(debug.path)
        // The debug overlay keeps the picture's size.
        assertEquals(listOf(640, 480), listOf(drawnDebug.width, drawnDebug.height))
        // The debug overlay blends the masks in, so the two pictures differ inside the cut face.
        assertTrue(drawnNormal.getPixel(330, 260) != drawnDebug.getPixel(330, 260))
    }

    @Test
    fun aPlainGreyPictureGivesNoDetection() {
        val grey = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        // No debug path is given here; with nothing to detect, the instance list must be empty.
        val out = engine.runFromBitmap(grey, null, File(context.cacheDir, "grey.jpg").path)
        assertTrue(instances(out).isEmpty())
    }
}
