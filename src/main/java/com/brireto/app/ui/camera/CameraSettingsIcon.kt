/*
 * Draws a white 30 dp settings icon with a Chinese accessibility label. It only renders the icon,
 * so any click handling must come from whatever wraps it.
 */
package com.brireto.app.ui.camera

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun CameraSettingsIcon() {
    // The content description is the text that screen readers announce for this icon.
    Icon(
        Icons.Default.Settings,
        contentDescription = "设置",
        modifier = Modifier.size(30.dp),
        tint = Color.White,
    )
}
