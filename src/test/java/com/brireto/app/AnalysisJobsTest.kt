/*
 * Runs end-to-end checks of the analysis paths under Robolectric. Each test starts the app afresh
 * through AppDriver and feeds it a camera photo, a picked file or a benchmark launch. It then
 * checks both the screen text and the files written under filesDir, using images from the app's
 * bench assets.
 */
package com.brireto.app

import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.brireto.app.data.InferenceRepository
import com.google.gson.JsonParser
import java.io.File
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalysisJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = AppDriver(compose)

    @Test
    fun aPhotoLeadsToItsResultAndItsSavedFiles() {
        app.start().capture("pork_belly.jpg")
        app.waitForText("业务指标")
        // single() fails unless exactly one history folder exists, so one capture must save
        // exactly one entry holding these four files.
        val entry = app.historyDir.listFiles()!!.single()
        assertEquals(
            setOf("source.jpg", "overlay_normal.jpg", "overlay_debug.jpg", "result.json"),
            entry.list()!!.toSet(),
        )
        val business = JsonParser.parseString(File(entry, "result.json").readText()).asJsonObject
            .getAsJsonObject("business")
        val lean = business["lean_rate"].asDouble
        // Half of each striped cut face is red lean.
        assertTrue("lean rate $lean", lean in 0.3..0.6)
        assertTrue(business["num_cross"].asInt > 0)
        // The result screen formats the same stored value with one decimal, so file and UI must
        // agree: 0.4567 must show as "瘦肉率：45.7%".
        compose.onNodeWithText("瘦肉率：${"%.1f".format(Locale.US, lean * 100)}%").assertExists()
    }

    @Test
    fun aGalleryImageLeadsToItsResult() {
        app.start().pick(app.benchFile("pork_belly.jpg"))
        app.waitForText("业务指标")
        assertTrue(app.text("横切面数：").removePrefix("横切面数：").substringBefore('　').toInt() > 0)
    }

    @Test
    fun aPickedFileThatIsNoImageShowsTheErrorOnTheCameraScreen() {
        val file = File(app.context.cacheDir, "notes.jpg").apply { writeText("not an image") }
        app.start().pick(file)
        app.waitForText("相册图像解码失败")
        compose.onNodeWithText("拍照").assertExists()
        // list() is null when the history folder was never made, so both null and empty count as
        // nothing saved.
        assertTrue(app.historyDir.list().isNullOrEmpty())
    }

    @Test
    fun theBenchmarkWritesEveryBenchImageAndSettingsShowTheTally() {
        app.start(Intent(app.context, MainActivity::class.java).putExtra("ezbench", true))
        val repo = InferenceRepository.get(app.context)
        // The wait allows two minutes for the whole benchmark, twice AppDriver's text wait.
        compose.waitUntil(120_000) { !repo.benchRunning.value && repo.benchProgress.value.startsWith("完成") }
        val out = File(app.context.filesDir, "bench_out")
        // There is one output folder per bench image, named without its extension. The empty image
        // must still get raw tensors, an overlay and a result, but no masks are required of it.
        assertEquals(setOf("empty", "pork_belly"), out.list()!!.toSet())
        val piece = File(out, "pork_belly").list()!!.toSet()
        val raw = setOf("output0.bin", "proto.bin", "sem_logits.bin", "qf_pred.bin")
        assertTrue(piece.containsAll(raw + setOf("overlay.png", "result.json", "pred_lean_mask.png", "instance_mask_0.png")))
        assertTrue(piece.any { it.startsWith("cross_mask_") })
        assertTrue(File(out, "empty").list()!!.toSet().containsAll(raw + setOf("overlay.png", "result.json")))
        compose.onNodeWithContentDescription("设置").performClick()
        app.waitForText("完成 2/2")
    }
}
