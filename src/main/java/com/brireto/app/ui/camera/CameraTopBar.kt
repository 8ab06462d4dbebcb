package com.brireto.app.ui.camera

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable

@Composable
fun CameraTopBar() {
    // Container uses the theme surface colour so the bar follows light and dark schemes.
    TopAppBar(
        title = { CameraScreenTitle() },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
    )
}
