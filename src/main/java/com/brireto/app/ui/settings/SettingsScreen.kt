/*
 * Edits the two analysis settings and shows the benchmark's progress. The threshold is copied into
 * local state for the slider and written through to SettingsStore on every move. Debug mode is not
 * held locally but read back from the store's flow, so the switch shows what the store holds. The
 * benchmark figures are only collected from the repository; nothing here starts or stops a run.
 */
package com.brireto.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brireto.app.data.InferenceRepository
import com.brireto.app.data.SettingsStore
import java.util.Locale

/**
 * The confidence threshold and debug mode are written to SettingsStore as they change, so the
 * next analysis reads them; the benchmark part only shows InferenceRepository's state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val settings = remember { SettingsStore(context.applicationContext) }
    val repo = remember { InferenceRepository.get(context) }
    // This copy is read once when the screen enters composition and nothing else updates it, so
    // after reset it has to be read again.
    var conf by remember { mutableDoubleStateOf(settings.confThreshold()) }
    val debug by settings.debugMode.collectAsState()
    val benchRunning by repo.benchRunning.collectAsState()
    val benchProgress by repo.benchProgress.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = "设置", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Two decimals hide the float round trip: a slider value of 0.3f becomes
            // 0.30000001192092896 as a Double and still reads "0.30".
            Text(text = "置信度阈值：${"%.2f".format(Locale.US, conf)}", style = MaterialTheme.typography.titleMedium)
            // Each change during a drag is written to the store at once, and with no steps set the
            // stored value can be any float from 0.05 to 0.95, not a rounded step.
            Slider(
                value = conf.toFloat(),
                onValueChange = {
                    conf = it.toDouble()
                    settings.setConfThreshold(conf)
                },
                valueRange = 0.05f..0.95f,
            )
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(text = "调试模式（显示掩模叠加图）", modifier = Modifier.weight(1f))
                // The switch only writes, and its checked state is whatever debugMode reports.
                Switch(checked = debug, onCheckedChange = { settings.setDebugMode(it) })
            }
            // The label names the default that reset() brings back, SettingsStore.DEFAULT_CONF.
            OutlinedButton(onClick = {
                settings.reset()
                conf = settings.confThreshold()
            }) {
                Text(text = "恢复默认 (0.25)")
            }
            HorizontalDivider()
            Text(text = "基准测试", style = MaterialTheme.typography.titleMedium)
            // When no run is going, an empty progress string shows as "未运行" and any other string
            // is shown as it stands. AnalysisJobsTest expects "完成 2/2" here after its two-image
            // run.
            Text(text = if (benchRunning) "运行中 $benchProgress" else benchProgress.ifEmpty { "未运行" })
            // This text only describes the launch; the boolean extra and output folder it names
            // are what AnalysisJobsTest launches with and checks.
            Text(
                text = "说明：以布尔 extra ezbench 启动应用即运行 assets/bench 中的全部图片，例如\n" +
                    "adb shell am start -n com.brireto.app/.MainActivity --ez ezbench true\n" +
                    "结果写入 files/bench_out/<图片名>/（overlay.png、result.json、掩模与原始张量），拉取命令：\n" +
                    "adb exec-out run-as com.brireto.app tar c files/bench_out > bench_out.tar",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
