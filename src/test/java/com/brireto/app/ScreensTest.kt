/*
 * Drives the whole app under Robolectric through AppDriver and checks four screen flows: the
 * result screen's progress, image toggle and highlight; a run whose history folder vanishes; the
 * history list's order, detail and delete; and settings that reach the next analysis, persist and
 * reset. Each test starts the app, captures a bench picture and waits on on-screen text, so the
 * Compose rule and the driver share one UI. Where a test must see a state mid-run, it holds the
 * engine and unlocks it only after that state has been observed.
 */
package com.brireto.app

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.brireto.app.data.SettingsStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * The empty rule launches nothing itself; AppDriver.start opens the app on it.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = AppDriver(compose)

    /**
     * Reads the integer between the full-width brackets of the text app.text finds for 实例（, so
     * 实例（3） gives 3; text without a number there throws.
     */
    private fun instanceCount() = app.text("实例（").substringAfter('（').substringBefore('）').toInt()

    /** Entry ids are the time to the second, so a second analysis waits for the next second. */
    private fun nextSecond() = Thread.sleep(1_100)

    @Test
    fun theResultShowsProgressThenFiguresToggleHighlightAndBack() {
        app.start()
        val engine = app.holdEngine()
        app.capture("pork_belly.jpg")
        // The indeterminate bar can only be caught while the held engine has not finished;
        // unlocking first could let the result replace it before the wait sees it.
        compose.waitUntil(30_000) {
            compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate))
                .fetchSemanticsNodes().isNotEmpty()
        }
        engine.unlock()
        app.waitForText("业务指标")
        compose.onNodeWithContentDescription("叠加图").assertExists()
        // The result opens on the overlay, and this chip switches the picture to the original.
        compose.onNodeWithText("原图").performClick()
        compose.onNodeWithContentDescription("原图").assertExists()
        compose.onNodeWithTag("highlight").assertDoesNotExist()
        // Tapping the first row containing # must add the highlight tag, which was absent just
        // before; the scroll first brings a row below the fold into reach.
        compose.onAllNodesWithText("#", substring = true)[0].performScrollTo().performClick()
        compose.onNodeWithTag("highlight").assertExists()
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithText("拍照").assertExists()
    }

    @Test
    fun aFailedAnalysisShowsItsMessage() {
        app.start()
        val engine = app.holdEngine()
        app.capture("pork_belly.jpg")
        // The wait ends once the run has made its entry folder while the engine is still held.
        compose.waitUntil(30_000) { !app.historyDir.list().isNullOrEmpty() }
        // The entry's folder goes before the run can write into it.
        app.historyDir.listFiles()!!.single().deleteRecursively()
        // Once released, the run has no folder to write into, and the result screen must show the
        // failure.
        engine.unlock()
        app.waitForText("分析失败")
    }

    @Test
    fun historyListsNewestFirstOpensAnEntryAndDeletes() {
        // The two captures run a second apart, pork_belly.jpg first and empty.jpg second, so the
        // list's top row belongs to the empty picture.
        app.start().capture("pork_belly.jpg")
        app.waitForText("业务指标")
        // Kept so the detail screen can later be checked for the same lean-rate line as the live
        // result.
        val lean = app.text("瘦肉率：")
        compose.onNodeWithContentDescription("返回").performClick()
        nextSecond()
        app.capture("empty.jpg")
        app.waitForText("业务指标")
        compose.onNodeWithContentDescription("返回").performClick()

        compose.onNodeWithContentDescription("历史记录").performClick()
        val rows = compose.onAllNodesWithText("横切面 ", substring = true)
        // The top row's text must end in 横切面 0, the entry of the empty picture.
        rows[0].assertExists().also { assertTrue(app.text("横切面 ").endsWith("横切面 0")) }
        // The second row is the older pork-belly entry.
        rows[1].performClick()
        app.waitForText("历史详情")
        compose.onNodeWithText(lean).assertExists()
        compose.onNodeWithContentDescription("返回").performClick()

        // Entry ids are capture times, so the largest folder name is the newest, the one the top
        // delete button must remove.
        val newest = app.historyDir.list()!!.max()
        compose.onAllNodesWithContentDescription("删除")[0].performClick()
        assertFalse(File(app.historyDir, newest).exists())
        assertEquals(1, compose.onAllNodesWithText("横切面 ", substring = true).fetchSemanticsNodes().size)
        // With one row left there is a single delete button, so the single-node finder suffices.
        compose.onNodeWithContentDescription("删除").performClick()
        compose.onNodeWithText("暂无历史记录").assertExists()
    }

    @Test
    fun settingsReachTheNextAnalysisPersistAndReset() {
        app.start().capture("pork_belly.jpg")
        app.waitForText("业务指标")
        // Counted at the default threshold, to compare after raising it.
        val countAtDefault = instanceCount()
        compose.onNodeWithContentDescription("返回").performClick()

        compose.onNodeWithContentDescription("设置").performClick()
        // The only node offering SetProgress is the threshold slider, set here to 0.6.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(0.6f) }
        // The only toggleable node on this screen is the debug switch.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithContentDescription("返回").performClick()
        // A fresh SettingsStore reads the stored values, proving they were written and not only
        // shown.
        assertEquals(0.6, SettingsStore(app.context).confThreshold(), 1e-6)
        assertTrue(SettingsStore(app.context).isDebugMode())

        nextSecond()
        app.capture("pork_belly.jpg")
        app.waitForText("业务指标")
        // At 0.6, detections scoring between 0.25 and 0.6 drop out, so the same picture yields
        // fewer instances.
        assertTrue(instanceCount() < countAtDefault)
        // Debug mode adds a second overlay to the result.
        compose.onNodeWithContentDescription("调试叠加图").assertExists()
        compose.onNodeWithContentDescription("返回").performClick()

        compose.onNodeWithContentDescription("设置").performClick()
        // Reset must restore both the slider's 0.25 and the switch, on screen and in storage.
        compose.onNodeWithText("恢复默认 (0.25)").performClick()
        compose.onNodeWithText("置信度阈值：0.25").assertExists()
        compose.onNode(isToggleable()).assertIsOff()
        assertEquals(0.25, SettingsStore(app.context).confThreshold(), 0.0)
        assertFalse(SettingsStore(app.context).isDebugMode())
    }
}
