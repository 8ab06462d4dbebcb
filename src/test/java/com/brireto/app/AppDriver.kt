package com.brireto.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brireto.app.data.InferenceRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.robolectric.Shadows.shadowOf

/** Drives MainActivity under Robolectric as a user, and the device's camera and gallery, would. */
class AppDriver(private val compose: ComposeTestRule) {
    val context: Context = ApplicationProvider.getApplicationContext()
    val historyDir get() = File(context.filesDir, "history")
    lateinit var scenario: ActivityScenario<MainActivity>

    /** A fresh process: the repository singleton goes, then the app starts and consent is given. */
    fun start(intent: Intent = Intent(context, MainActivity::class.java)): AppDriver {
        // Clearing the private static instance field makes the next get() build a new repository,
        // as after a process restart.
        InferenceRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        scenario = ActivityScenario.launch(intent)
        // This assumes the consent screen shows on every start, which holds because preferences
        // start empty in each test.
        compose.onNodeWithText("同意").performClick()
        return this
    }

    fun benchFile(name: String): File = File(context.cacheDir, name).also { f ->
        context.assets.open("bench/$name").use { i -> f.outputStream().use { i.copyTo(it) } }
    }

    /** Presses the shutter and answers the camera app's request with the bench picture [name]. */
    fun capture(name: String) {
        val bitmap: Bitmap = context.assets.open("bench/$name").use { BitmapFactory.decodeStream(it) }
        compose.onNodeWithText("拍照").performClick()
        // TakePicturePreview reads its Bitmap from the "data" extra.
        answer(Intent().putExtra("data", bitmap))
    }

    /** Taps the photo-library icon and answers the picker with [file]. */
    fun pick(file: File) {
        compose.onNodeWithContentDescription("相册导入").performClick()
        // GetContent reads the chosen Uri from the result's data.
        answer(Intent().setData(Uri.fromFile(file)))
    }

    private fun answer(data: Intent) = scenario.onActivity {
        val shadow = shadowOf(it)
        // This answers the most recent activity started for a result, so it must come after the
        // click that launched it.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
    }

    /**
     * Waits up to 60 s for any node whose text contains text.
     */
    fun waitForText(text: String) = compose.waitUntil(60_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Takes the first node containing prefix and joins its text parts into one string.
     */
    fun text(prefix: String): String = compose.onAllNodesWithText(prefix, substring = true)
        .fetchSemanticsNodes().first().config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString()

    /** Holds the repository's engine lock, so that an analysis stays running until [Mutex.unlock]. */
    fun holdEngine(): Mutex = (InferenceRepository::class.java.getDeclaredField("mutex")
        .apply { isAccessible = true }.get(InferenceRepository.get(context)) as Mutex)
        .also { runBlocking { it.lock() } }
}
