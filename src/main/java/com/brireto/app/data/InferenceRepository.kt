/*
 * Prepares camera and gallery images and runs them one at a time through an engine that is created
 * on first use. It also publishes the state of each run. `get` hands out one repository per
 * process. `analyze` returns an id at once, then, under a mutex, writes the source and overlay
 * files into a new history entry and saves the parsed result. It pushes Running and then Done or
 * Error to a per-id flow and to `lastState`. `runBenchmark` copies each bundled bench asset to a
 * file, runs it through the engine and reports progress text and a running flag.
 */
package com.brireto.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import com.brireto.app.inference.InferenceEngine
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Owns the single InferenceEngine and the result store. */
class InferenceRepository private constructor(context: Context) {

    /**
     * Keeps only the application context, so the Context passed to `get` is not held by the
     * process-wide instance.
     */
    private val appContext: Context = context.applicationContext
    private val history = HistoryStore(appContext)
    private val settings = SettingsStore(appContext)

    @Volatile private var engine: InferenceEngine? = null
    private val mutex = Mutex()
    private fun engine(): InferenceEngine =
        engine ?: synchronized(this) { engine ?: InferenceEngine(appContext).also { engine = it } }
    /**
     * Holds a flow only while its run is in progress. The entry is removed when the run ends, so
     * `observe` returns null for a finished or unknown id.
     */
    private val jobs = ConcurrentHashMap<String, MutableStateFlow<AnalysisState>>()
    private val _lastState = MutableStateFlow<AnalysisState>(AnalysisState.Idle)
    val lastState: StateFlow<AnalysisState> get() = _lastState

    private val _benchProgress = MutableStateFlow("")
    val benchProgress: StateFlow<String> get() = _benchProgress
    private val _benchRunning = MutableStateFlow(false)
    val benchRunning: StateFlow<Boolean> get() = _benchRunning

    // ---- image prep -------------------------------------------------------------
    suspend fun prepareCaptured(bitmap: Bitmap): Bitmap = withContext(Dispatchers.Default) {
        // Centre-crops and then scales to a 640 square. For example, 1920x1080 is cropped to
        // 1080x1080 and then scaled down to 640x640. An input that is already 640 square is
        // returned as is.
        val sq = squareCrop(bitmap)
        if (sq.width != CAPTURE_SIDE || sq.height != CAPTURE_SIDE) {
            Bitmap.createScaledBitmap(sq, CAPTURE_SIDE, CAPTURE_SIDE, true)
        } else sq
    }

    private fun squareCrop(b: Bitmap): Bitmap {
        if (b.width == b.height) return b
        val s = minOf(b.width, b.height)
        // Centres the square on the long axis. For 4000x3000, s is 3000, x is 500 and y is 0.
        val x = (b.width - s) / 2; val y = (b.height - s) / 2
        return Bitmap.createBitmap(b, x, y, s, s)
    }

    /**
     * Opens the URI three times, because each stream is consumed: once for the EXIF orientation,
     * once for a bounds-only probe and once for the real decode.
     */
    suspend fun prepareGallery(uri: Uri): Bitmap = withContext(Dispatchers.IO) {
        val cr = appContext.contentResolver
        // EXIF orientation
        val orientation = cr.openInputStream(uri)?.use { ExifInterface(it)
            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
            ?: ExifInterface.ORIENTATION_NORMAL
        // bounds
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // With a power-of-two sample the decoder skips pixels at load time, so a very large photo
        // never has to be held at full size.
        val sample = calcSample(bounds.outWidth, bounds.outHeight, MAX_DIM)
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        var bmp = cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            ?: throw IllegalArgumentException("相册图像解码失败")
        // apply rotation (mirroring is ignored)
        val deg = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_TRANSPOSE, ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_TRANSVERSE, ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        if (deg != 0f) {
            val m = Matrix().apply { postRotate(deg) }
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
        }
        // Gives the final exact cap. The sampled decode can still leave the long side above
        // `MAX_DIM`.
        downscale(bmp)
    }

    private fun calcSample(w: Int, h: Int, maxDim: Int): Int {
        val longSide = maxOf(w, h)
        var sample = 1
        // Doubles sample while halving the long side by sample*2 still leaves at least MAX_DIM, so
        // the decoded long side stays at or above MAX_DIM and downscale finishes the job. For a
        // 12000-pixel long side: 12000/2=6000 and 12000/4=3000 pass, 12000/8=1500 fails, so sample
        // is 4. Zero bounds from a failed probe give 1.
        while (longSide / (sample * 2) >= maxDim) sample *= 2
        return sample
    }

    private fun downscale(bmp: Bitmap): Bitmap {
        val long = maxOf(bmp.width, bmp.height)
        if (long <= MAX_DIM) return bmp
        // For 4000x3000 the ratio is 2560/4000 = 0.64, so the output is 2560x1920. `coerceAtLeast`
        // keeps a very thin image from reaching a zero side.
        val ratio = MAX_DIM.toDouble() / long
        val w = (bmp.width * ratio).toInt().coerceAtLeast(1)
        val h = (bmp.height * ratio).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bmp, w, h, true)
    }

    // ---- Analyze: serialized, async publish -------------------------------------
    /** Returns run id immediately; work runs async. Observe via [observe]. */
    fun analyze(bitmap: Bitmap): String {
        // The same timestamp names the history entry and is stored in the parsed result.
        val t = System.currentTimeMillis()
        val entryDir = history.newEntryDir(t)
        val id = entryDir.name
        val flow = MutableStateFlow<AnalysisState>(AnalysisState.Running(id))
        jobs[id] = flow
        // `lastState` follows whichever run updated it last, so overlapping runs overwrite each
        // other there. Each per-id flow stays separate.
        _lastState.value = flow.value
        CoroutineScope(Dispatchers.Default).launch {
            val res = runCatching {
                // The mutex lets only one analysis use the engine and write files at a time. Later
                // launches suspend here until earlier runs finish.
                mutex.withLock {
                    val source = File(entryDir, "source.jpg")
                    // The source image is saved as JPEG at quality 92 before the engine runs, so
                    // the entry keeps its input even if the engine fails.
                    FileOutputStream(source).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it) }
                    val overlayNormal = File(entryDir, "overlay_normal.jpg")
                    val overlayDebug = File(entryDir, "overlay_debug.jpg")
                    val out = engine().runFromBitmap(
                        bitmap, settings.effectiveConfigJson(appContext), null,
                        overlayNormal.absolutePath, overlayDebug.absolutePath
                    )
                    val result = parseAnalysisResult(out, id, t, source.absolutePath)
                    history.saveResult(entryDir, result)
                    result
                }
            }
            // Any throw inside the locked block becomes `Error`, whether from file writing, the
            // engine, parsing or saving. The message is used if present, otherwise `toString`.
            val state: AnalysisState = res.fold(
                onSuccess = { AnalysisState.Done(it) },
                onFailure = { AnalysisState.Error(id, it.message ?: it.toString()) }
            )
            flow.value = state
            _lastState.value = state
            // The passed bitmap is recycled after success and failure alike, so callers must not
            // use it after calling `analyze`.
            bitmap.recycle()
            // The entry is removed only after the final state is set, so anyone collecting the
            // flow still receives `Done` or `Error`.
            jobs.remove(id)
        }
        return id
    }

    fun observe(id: String): StateFlow<AnalysisState>? = jobs[id]

    /** Runs every image in assets/bench through the engine, writing results to bench_out. */
    fun runBenchmark(dumpRaw: Boolean) {
        // The atomic false-to-true switch lets only one benchmark run at a time; a second call
        // returns without doing anything.
        if (!_benchRunning.compareAndSet(false, true)) return
        CoroutineScope(Dispatchers.IO).launch {
            var ok = 0
            var total = 0
            try {
                val am = appContext.assets
                val names = am.list("bench")?.sorted() ?: emptyList()
                total = names.size
                // Output from any earlier benchmark is deleted before each run.
                val outDir = File(appContext.filesDir, "bench_out").apply {
                    deleteRecursively(); mkdirs()
                }
                val cfg = settings.effectiveConfigJson(appContext)
                Log.i(BENCH_TAG, "start total=$total dumpRaw=$dumpRaw")
                names.forEachIndexed { index, name ->
                    val n = index + 1
                    _benchProgress.value = "($n/$total) $name"
                    val start = System.currentTimeMillis()
                    val res = runCatching {
                        // The engine takes a file path, so each asset is first copied into
                        // `bench_in` under its own name. A later run overwrites the copy.
                        val tmp = File(appContext.filesDir, "bench_in/$name")
                        tmp.parentFile?.mkdirs()
                        am.open("bench/$name").use { i -> tmp.outputStream().use { o -> i.copyTo(o) } }
                        engine().runBenchmarkImage(
                            tmp.absolutePath, File(outDir, name.substringBeforeLast('.')), cfg, dumpRaw
                        )
                    }
                    val err = res.exceptionOrNull()
                    // A failing image is logged and counted as not ok, and the loop goes on to the
                    // next name.
                    if (err != null) {
                        Log.e(BENCH_TAG, "img $n/$total $name FAIL", err)
                    } else {
                        ok++
                        Log.i(BENCH_TAG, "img $n/$total $name OK ${System.currentTimeMillis() - start}ms")
                    }
                }
            } finally {
                // Runs even if listing or setup throws. In that case `ok` and `total` show how far
                // the run got, and the running flag is always cleared.
                _benchProgress.value = "完成 $ok/$total（可在设置页说明中查看拉取命令）"
                Log.i(BENCH_TAG, "done ok=$ok total=$total")
                _benchRunning.value = false
            }
        }
    }

    companion object {
        const val BENCH_TAG = "QDBench"
        const val CAPTURE_SIDE = 640
        const val MAX_DIM = 2560

        @Volatile private var instance: InferenceRepository? = null
        /**
         * Same double-checked pattern as `engine()`, giving one repository per process.
         */
        fun get(context: Context): InferenceRepository =
            instance ?: synchronized(this) {
                instance ?: InferenceRepository(context).also { instance = it }
            }
    }
}
