package com.brireto.app.inference

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InferenceEngineTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun asset(name: String): File = File(context.cacheDir, name).also { f ->
        context.assets.open("bench/$name").use { i -> f.outputStream().use { i.copyTo(it) } }
    }

    @Test
    fun explore() {
        val engine = InferenceEngine(context)
        val overlay = File("/tmp/ov.jpg")
        val t = System.currentTimeMillis()
        val out = engine.runFromFile(asset("pork_belly.jpg").path, null, overlay.path)
        println("TIME " + (System.currentTimeMillis() - t))
        println("OUT " + out)
    }
}
