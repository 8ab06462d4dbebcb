/*
 * Builds a Material 3 top app bar that shows CameraScreenTitle in its title slot and uses the
 * theme's surface color as its background.
 */
package com.brireto.app.ui.camera

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable

/**
 * The opt-in covers TopAppBar's experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CameraTopBar() {
    TopAppBar(
        title = { CameraScreenTitle() },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
    )
}
