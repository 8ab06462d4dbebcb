package com.brireto.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * These lambdas are stored once at object level, so every recomposition reuses the same instances
 * instead of creating new ones.
 */
internal object `ComposableSingletons$SettingsScreenKt` {
  internal val `lambda-1`: @Composable () -> Unit = {
    Text(text = "设置", fontWeight = FontWeight.Bold)
  }

  internal val `lambda-2`: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
  }

  /**
   * It has a RowScope receiver so it can be passed as row-style content, such as a button's
   * content slot. The 0.25 is fixed in the label text and is not read from any setting.
   */
  internal val `lambda-3`: @Composable RowScope.() -> Unit = {
    Text(text = "恢复默认 (0.25)")
  }
}
