/*
 * Takes an image either from the camera app's preview photo or from a content picker, hands it to
 * InferenceRepository for preparation and analysis on a coroutine tied to this screen, and reports
 * the returned run id through a callback. The only local state is the error text, which is cleared
 * when a new analysis starts and set from any exception thrown while preparing or analysing. The
 * history and settings icons just forward to their callbacks.
 */
package com.brireto.app.ui.camera

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.brireto.app.data.InferenceRepository
import com.brireto.app.ui.theme.BadRed
import kotlinx.coroutines.launch

/**
 * The shutter asks the device's camera app for a picture and the library icon picks an image;
 * either is prepared, handed to analyze, and its run id goes to [onCaptured]. A cancelled photo
 * or pick returns null and does nothing; a failure stays on this screen as its message.
 */
@Composable
fun CameraScreen(
    onCaptured: (String) -> Unit,
    onOpenHistory: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val context = LocalContext.current
    // remember keeps the repository handle across recompositions, so get is not called again on
    // each one.
    val repo = remember { InferenceRepository.get(context) }
    val scope = rememberCoroutineScope()
    var error by remember { mutableStateOf<String?>(null) }

    // prepare is deferred into the coroutine, so the work in prepareCaptured or prepareGallery
    // runs there, and a throw from it lands in the same runCatching as one from analyze.
    fun analyze(prepare: suspend () -> Bitmap) {
        // Clearing first hides an old message while the new run is going, and a successful run
        // leaves it null.
        error = null
        scope.launch {
            // An exception with no message is shown by its toString instead.
            runCatching { repo.analyze(prepare()) }
                .onSuccess(onCaptured)
                .onFailure { error = it.message ?: it.toString() }
        }
    }

    // TakePicturePreview returns a small Bitmap held in memory rather than a file, and null when
    // the user backs out.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap != null) analyze { repo.prepareCaptured(bitmap) }
    }
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) analyze { repo.prepareGallery(uri) }
    }

    Scaffold(topBar = { CameraTopBar() }) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding).background(Color.Black)) {
            // This is drawn before the Row in the same Box, so where the two meet the bottom
            // controls lie above the error text.
            error?.let {
                Text(
                    text = it,
                    color = Color.White,
                    modifier = Modifier.align(Alignment.Center).background(BadRed).padding(16.dp),
                )
            }
            Row(
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(32.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // AnalysisJobsTest feeds this picker a text file named .jpg and expects the decode
                // failure to appear here with the shutter still shown.
                IconButton(onClick = { pickImage.launch("image/*") }) { CameraPhotoLibraryIcon() }
                Button(
                    onClick = { takePicture.launch(null) },
                    modifier = Modifier.size(76.dp),
                    shape = CircleShape,
                    contentPadding = PaddingValues(0.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black),
                ) {
                    // AppDriver.capture and LaunchTest find the shutter by this exact text.
                    Text(text = "拍照")
                }
                IconButton(onClick = onOpenHistory) { CameraHistoryIcon() }
                IconButton(onClick = onOpenSettings) { CameraSettingsIcon() }
            }
        }
    }
}
