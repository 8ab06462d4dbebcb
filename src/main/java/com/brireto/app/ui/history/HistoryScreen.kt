/*
 * Lists saved analyses from HistoryStore, one row per entry showing its time and key figures, and
 * lets the user open or delete each one. The list is read once when the screen enters composition
 * and held in local state. It is read again only after a delete, so entries saved elsewhere while
 * this screen is showing do not appear until it is composed anew.
 */
package com.brireto.app.ui.history

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import com.brireto.app.data.HistoryStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Saved analyses as HistoryStore.list() gives them, newest first. A tap opens one; the delete
 * icon removes its folder and the list is read again.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryScreen(onBack: () -> Unit, onOpenScan: (String) -> Unit) {
    val context = LocalContext.current
    val history = remember { HistoryStore(context.applicationContext) }
    var entries by remember { mutableStateOf(history.list()) }
    // Remembering the formatter lets one instance serve all rows. Locale.US keeps ASCII digits,
    // but the time zone is the device default, so the same entry reads differently in different
    // zones.
    val timeFormat = remember { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = "历史记录", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
            )
        },
    ) { padding ->
        if (entries.isEmpty()) {
            // An empty list, including the one left after the last delete, shows only the
            // placeholder.
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text(text = "暂无历史记录", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
                // Keying rows by id keeps each row tied to its entry when a delete shifts the
                // rest.
                items(entries, key = { it.id }) { entry ->
                    val biz = entry.business
                    // leanRate is a fraction, so 0.523 becomes "52.3%"; an entry with no business
                    // block or no rate shows "N/A".
                    val lean = biz?.leanRate?.let { "%.1f%%".format(Locale.US, it * 100) } ?: "N/A"
                    // freshnessText is handed null when the business block is missing, and the
                    // entry decides how that reads.
                    ListItem(
                        headlineContent = { Text(text = timeFormat.format(Date(entry.timestamp))) },
                        supportingContent = {
                            Text(
                                text = "瘦肉率 $lean  品质 ${biz?.minQuality ?: "N/A"}  " +
                                    "${entry.freshnessText(biz?.minFreshness)}  横切面 ${entry.numCross}",
                            )
                        },
                        trailingContent = {
                            IconButton(onClick = {
                                history.delete(entry.id)
                                entries = history.list()
                            }) {
                                // The delete icon sits inside the clickable row, but its own click
                                // handler takes the tap, so deleting does not also open the entry.
                                Icon(
                                    imageVector = Icons.Default.Delete,
                                    contentDescription = "删除",
                                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        },
                        modifier = Modifier.clickable { onOpenScan(entry.id) },
                    )
                    HorizontalDivider()
                }
            }
        }
    }
}
