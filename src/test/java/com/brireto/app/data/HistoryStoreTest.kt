/*
 * Checks HistoryStore against results built by parseAnalysisResult from an engine-shaped map: a
 * saved result loads back equal, list skips entries it cannot read, and the freshness labels
 * change at fixed scores. Entries are folders from newEntryDir named by a time, and each holds a
 * result.json.
 */
package com.brireto.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.brireto.app.inference.MetricsText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val store = HistoryStore(context)

    /** Shaped as InferenceEngine's result map, nulls included. */
    private val engineMap = mapOf(
        "overlayPath" to "/o.jpg", "debugOverlayPath" to "/d.jpg", "width" to 640, "height" to 480,
        "instances" to listOf(
            mapOf("index" to 0, "box" to listOf(1.0, 2.0, 3.0, 4.0), "cls" to 0, "clsName" to "Whole",
                "score" to 0.9, "quality" to 80, "freshness" to 7, "freshnessGrade" to "sub-fresh",
                "leanRate" to 0.4, "area" to null),
            mapOf("index" to 1, "box" to listOf(5.0, 6.0, 7.0, 8.0), "cls" to 1, "clsName" to "Cross",
                "score" to 0.5, "quality" to null, "freshness" to null, "freshnessGrade" to "N/A",
                "leanRate" to null, "area" to 1200.0),
        ),
        "business" to mapOf("lean_rate" to 0.45, "min_quality" to null, "min_freshness" to 2,
            "num_cross" to 1, "total_cross_area" to 1200.0),
        "whole" to mapOf("meat_area_px" to 5000L, "lean_area_px" to 700L, "whole_image_lean_rate" to null,
            "weighted_quality" to 77.5, "num_cross" to 1),
        "timingMs" to mapOf("prep" to 1.5, "run" to 20.0, "post" to 3.25),
    )

    @Test
    fun aSavedResultReadsBackWhole() {
        // Time 0 gives the entry folder whose name is then passed to the parser as the id.
        val dir = store.newEntryDir(0L)
        val result = parseAnalysisResult(engineMap, dir.name, 0L, null)
        store.saveResult(dir, result)
        val loaded = store.load(dir.name)!!
        // The loaded timestamp is overwritten with 0 before comparing, so only the saved fields
        // must round-trip; list must then return that same single entry.
        assertEquals(result, loaded.copy(timestamp = 0L))
        assertEquals(listOf(loaded), store.list())
    }

    @Test
    fun listSkipsMalformedEntriesAndKeepsTheRest() {
        val good = store.newEntryDir(0L)
        store.saveResult(good, parseAnalysisResult(engineMap, good.name, 0L, "/s.jpg"))
        // Broken JSON under the next id must be skipped rather than fail the whole list.
        File(store.newEntryDir(1_000L), "result.json").writeText("{ not json")
        // No overlayPath: parseAnalysisResultJson gives null for it.
        val noOverlay = store.newEntryDir(2_000L)
        File(noOverlay, "result.json").writeText("""{"width": 1}""")
        // Of three folders only the good one is listed; the other two read as null, as load shows
        // here for the one without an overlay.
        assertEquals(listOf(good.name), store.list().map { it.id })
        assertNull(store.load(noOverlay.name))
    }

    @Test
    fun freshnessGradesChangeAtEightAndThree() {
        val result = parseAnalysisResult(engineMap, "x", 0L, null)
        // Scores of 8 and up are 新鲜, 3 to 7 are 次新鲜, below 3 is 变质, and null is N/A.
        assertEquals(listOf("新鲜", "次新鲜", "次新鲜", "变质", "N/A"), listOf(8, 7, 3, 2, null).map(result::freshnessText))
        // MetricsText keeps the same boundaries for the English grades.
        assertEquals(listOf("fresh", "sub-fresh", "sub-fresh", "rotten", "N/A"),
            listOf(8, 7, 3, 2, null).map(MetricsText::freshnessGrade))
    }
}
