/*
 * Shows a full-screen notice with a title, a short note on how photos and results are kept, and
 * two buttons whose clicks go straight to the caller's callbacks.
 */
package com.brireto.app.ui.license

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Shown once before the main UI; agreeing and declining are both left to the caller.
 */
@Composable
public fun ConsentScreen(onAgree: () -> Unit, onDecline: () -> Unit, modifier: Modifier = Modifier) {
  // The caller's modifier applies only to this Surface; the inner Column starts from a fresh
  // Modifier for its own padding.
  Surface(
      modifier = modifier.fillMaxSize(),
      color = MaterialTheme.colorScheme.background,
  ) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Text(text = "使用须知", style = MaterialTheme.typography.headlineSmall, fontWeight =
          FontWeight.Bold)
      Text(text = "照片仅在本机完成分析，分析结果保存在应用的历史记录中，可随时删除。", style =
          MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
      Row(
          modifier = Modifier.padding(top = 24.dp),
          horizontalArrangement = Arrangement.spacedBy(16.dp),
      ) {
        // AppDriver.start and LaunchTest press these buttons by their labels, so renaming them
        // breaks those tests. LaunchTest expects declining to finish the activity and agreeing to
        // lead to the camera screen.
        OutlinedButton(onClick = onDecline) { Text(text = "不同意") }
        Button(onClick = onAgree) { Text(text = "同意") }
      }
    }
  }
}
