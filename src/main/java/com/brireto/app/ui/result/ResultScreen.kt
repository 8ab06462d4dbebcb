/*
 * Shows one analysis by turning a run id into an AnalysisState and then drawing a spinner, an
 * error line or the full result. The state starts as Running, follows the repository's live flow
 * when there is one, and settles on a final Done or Error. ResultContent then renders the image
 * with an optional highlight box and the business, whole-image and per-instance figures. It keeps
 * the overlay choice and the selected instance as its own state.
 */
package com.brireto.app.ui.result

import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brireto.app.data.AnalysisResult
import com.brireto.app.data.AnalysisState
import com.brireto.app.data.HistoryStore
import com.brireto.app.data.InferenceRepository
import com.brireto.app.data.SettingsStore
import com.brireto.app.ui.theme.WarningAmber
import java.util.Locale

/**
 * A live analysis is followed through InferenceRepository.observe; once its job has ended the
 * outcome comes from lastState, or from the saved entry. In history mode the saved entry is read
 * directly.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ResultScreen(scanId: String, historyMode: Boolean, onDone: () -> Unit) {
    val context = LocalContext.current
    val repo = remember { InferenceRepository.get(context) }
    val history = remember { HistoryStore(context.applicationContext) }
    val settings = remember { SettingsStore(context.applicationContext) }
    // debug is collected here and passed down, so toggling it in settings switches the overlay
    // image without reopening the result.
    val debug by settings.debugMode.collectAsState()
    // The producer is keyed on scanId and historyMode, so a change to either cancels it and runs
    // it again.
    val state by produceState<AnalysisState>(AnalysisState.Running(scanId), scanId, historyMode) {
        val live = if (historyMode) null else repo.observe(scanId)
        // collect returns only once the live flow completes, so the lines after it run after the
        // job has ended, or at once when there is no live job.
        if (live != null) {
            live.collect { value = it }
        }
        // lastState is checked against scanId because it holds the latest run, which can belong to
        // another scan.
        val last = if (historyMode) null else repo.lastState.value
        value = when {
            // A matching in-memory Done or Error wins over the saved copy, and a matching Error
            // keeps the failure's own message instead of falling through to the not-found text. In
            // history mode last is null, so the saved entry is the only source.
            last is AnalysisState.Done && last.result.id == scanId -> last
            last is AnalysisState.Error && last.id == scanId -> last
            else -> history.load(scanId)?.let { AnalysisState.Done(it) }
                ?: AnalysisState.Error(scanId, "未找到该记录")
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = if (historyMode) "历史详情" else "分析结果", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onDone) {
                        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
            )
        },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Any state that is neither Done nor Error, Running included, shows the spinner.
            when (val s = state) {
                is AnalysisState.Done -> ResultContent(s.result, debug)
                is AnalysisState.Error -> Text(
                    text = "分析失败：${s.message}",
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                )
                else -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            }
        }
    }
}

@Composable
private fun ResultContent(result: AnalysisResult, debug: Boolean) {
    // These use plain remember, not keyed on result, so they hold for as long as ResultContent
    // stays in composition.
    var showOverlay by remember { mutableStateOf(true) }
    var selected by remember { mutableStateOf<Int?>(null) }
    // With debug mode on the debug overlay is shown, when the run wrote one.
    val path = if (showOverlay) {
        (if (debug) result.debugOverlayPath else null) ?: result.overlayPath
    } else result.sourcePath
    // The bitmap is keyed on path, so the file is decoded again only when the overlay choice or
    // debug mode changes the path. decodeFile returns null for a missing or unreadable file, and
    // then neither the image nor the highlight is drawn.
    val bitmap = remember(path) { path?.let { BitmapFactory.decodeFile(it) } }
    // The four box values are passed in order to HighlightBox. When nothing is selected, or no
    // instance has that index, there is no highlight.
    val highlight = result.instances.firstOrNull { it.index == selected }?.let {
        HighlightBox(it.box[0].toFloat(), it.box[1].toFloat(), it.box[2].toFloat(), it.box[3].toFloat())
    }
    val locale = Locale.US
    // Fractions become percentages with one decimal: 0.4567 gives "45.7%" and null gives "N/A".
    // Locale.US keeps the decimal point a dot whatever the device language.
    fun pct(v: Double?) = v?.let { "%.1f%%".format(locale, it * 100) } ?: "N/A"

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(
                selected = showOverlay,
                onClick = { showOverlay = true },
                leadingIcon = {
                    Icon(imageVector = Icons.Default.AutoAwesome, contentDescription = null, modifier =
                        Modifier.size(16.dp))
                },
                label = { Text(text = "指标叠加", fontSize = 19.5.sp) },
            )
            FilterChip(
                selected = !showOverlay,
                onClick = { showOverlay = false },
                leadingIcon = {
                    Icon(imageVector = Icons.Default.Image, contentDescription = null, modifier =
                        Modifier.size(16.dp))
                },
                label = { Text(text = "原图", fontSize = 19.5.sp) },
            )
        }
        if (bitmap != null) {
            // The Box takes the bitmap's width-to-height ratio, so the fitted image fills it and
            // the canvas covers exactly the drawn picture.
            Box(modifier = Modifier.fillMaxWidth().aspectRatio(bitmap.width.toFloat() / bitmap.height)) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = when {
                        // The debug description is used only when the debug overlay file was the
                        // one picked; with no debug overlay the normal overlay is described.
                        !showOverlay -> "原图"
                        path == result.debugOverlayPath -> "调试叠加图"
                        else -> "叠加图"
                    },
                    modifier = Modifier.fillMaxSize(),
                )
                // Boxes are in the analysed image's pixels; the canvas scales them to the view.
                highlight?.let { hb ->
                    Canvas(modifier = Modifier.fillMaxSize().testTag("highlight")) {
                        // These scale analysed pixels to view pixels. For a result 2000 pixels
                        // wide shown 500 pixels wide, sx is 0.25, and a box edge at x 800 is drawn
                        // at 200.
                        val sx = size.width / result.width
                        val sy = size.height / result.height
                        drawRect(
                            color = WarningAmber,
                            topLeft = Offset(hb.left * sx, hb.top * sy),
                            size = Size((hb.right - hb.left) * sx, (hb.bottom - hb.top) * sy),
                            style = Stroke(width = 3.dp.toPx()),
                        )
                    }
                }
            }
        }

        val biz = result.business
        Text(text = "业务指标", style = MaterialTheme.typography.titleMedium)
        Text(text = "瘦肉率：${pct(biz?.leanRate)}")
        Text(text = "最低品质：${biz?.minQuality ?: "N/A"}")
        Text(text = "新鲜度：${result.freshnessText(biz?.minFreshness)}")
        // AnalysisJobsTest reads the cross-section count by cutting this text at the full-width
        // space before 整肉数.
        Text(text = "横切面数：${result.numCross}　整肉数：${result.meatCount}")
        // The whole-image block appears only when the result carries one.
        result.whole?.let { w ->
            Text(text = "整图指标", style = MaterialTheme.typography.titleMedium)
            Text(text = "整图瘦肉率：${pct(w.wholeImageLeanRate)}")
            Text(text = "肉面积：${w.meatAreaPx} px　瘦肉面积：${w.leanAreaPx} px")
            // weightedQuality is shown as a plain number with one decimal, not as a percentage.
            Text(text = "加权品质：${w.weightedQuality?.let { "%.1f".format(locale, it) } ?: "N/A"}")
        }
        HorizontalDivider()
        Text(text = "实例（${result.instances.size}）", style = MaterialTheme.typography.titleMedium)
        // Tapping a row selects its instance for the highlight, tapping the selected row again
        // clears it, and tapping another row moves the highlight there.
        for (inst in result.instances) {
            // Scores show two decimals, so 0.8731 appears as "0.87", and the selected row is bold.
            Text(
                text = "#${inst.index} ${inst.clsName} ${"%.2f".format(locale, inst.score)}" +
                    "  瘦肉率 ${pct(inst.leanRate)}  品质 ${inst.quality ?: "N/A"}  ${inst.freshnessGrade}",
                fontWeight = if (inst.index == selected) FontWeight.Bold else FontWeight.Normal,
                modifier = Modifier.fillMaxWidth()
                    .clickable { selected = if (selected == inst.index) null else inst.index }
                    .padding(vertical = 6.dp),
            )
        }
    }
}
