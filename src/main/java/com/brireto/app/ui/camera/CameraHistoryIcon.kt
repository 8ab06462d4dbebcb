/*
 * Draws a white 30 dp history icon with a Chinese accessibility label. It only renders the icon,
 * so any click handling must come from whatever wraps it.
 */
package com.brireto.app.ui.camera

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun CameraHistoryIcon() {
    // The content description is the text that screen readers announce for this icon.
    Icon(
        Icons.Default.History,
        contentDescription = "历史记录",
        modifier = Modifier.size(30.dp),
        tint = Color.White,
    )
}
