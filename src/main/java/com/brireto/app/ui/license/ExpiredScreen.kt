/*
 * Shows a full-screen notice on the theme background with a bold headline above a smaller, muted
 * line, both centred vertically and horizontally. It takes no callbacks, so the screen offers no
 * action of its own.
 */
package com.brireto.app.ui.license

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
public fun ExpiredScreen(modifier: Modifier = Modifier) {
  // The caller's modifier is applied here and then extended with fillMaxSize, so callers can add
  // modifiers while the surface still fills its bounds.
  Surface(
      modifier = modifier.fillMaxSize(),
      color = MaterialTheme.colorScheme.background,
  ) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Text(text = "授权已过期", style = MaterialTheme.typography.headlineSmall, fontWeight =
          FontWeight.Bold)
      Text(text = "请激活以继续使用", style = MaterialTheme.typography.bodyMedium, color =
          MaterialTheme.colorScheme.onSurfaceVariant)
    }
  }
}
