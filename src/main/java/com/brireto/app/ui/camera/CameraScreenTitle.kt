/*
 * Shows the fixed, bold 17 sp app title in a single line.
 */
package com.brireto.app.ui.camera

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun CameraScreenTitle() {
    // With maxLines set to 1, a long title is cut off instead of wrapping.
    Text(
        text = "AIQDPork 五花肉智能分析",
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
    )
}
