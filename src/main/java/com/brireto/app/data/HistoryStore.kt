/*
 * Stores each analysis result as a result.json file in its own subdirectory of the app-private
 * "history" folder, and reads those files back. A caller first gets a new directory from
 * newEntryDir and then writes into it with saveResult. list and load parse the stored JSON through
 * parseAnalysisResultJson, passing the directory name as the entry id along with the directory's
 * last-modified time. delete removes an entry directory together with its contents.
 */
package com.brireto.app.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 历史记录持久化：每次分析的 result.json 写到独立目录。
 */
class HistoryStore(context: Context) {
    /**
     * Created at construction so later writes under root have an existing parent; mkdirs does
     * nothing when the folder already exists.
     */
    private val root = File(context.filesDir, "history").apply { mkdirs() }

    fun newEntryDir(timestamp: Long): File {
        // The yyyyMMdd_HHmmss name sorts as text in time order (20260101_093000 comes before
        // 20260101_101500), which list() relies on for newest-first ordering. A later entry of the
        // same second gets a suffix (_1, _2, ...) that sorts after the plain name.
        val name = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(timestamp))
        var dir = File(root, name)
        var n = 1
        // Each clash tries the next suffix: if name and name_1 both exist, the loop checks name,
        // then name_1, and returns name_2.
        while (dir.exists()) dir = File(root, "${name}_${n++}")
        dir.mkdirs()
        return dir
    }

    fun saveResult(dir: File, result: AnalysisResult) {
        val json = JsonObject().apply {
            addProperty("overlayPath", result.overlayPath)
            // Only written when non-null, so the key is absent rather than present with a JSON
            // null.
            result.debugOverlayPath?.let { addProperty("debugOverlayPath", it) }
            addProperty("sourcePath", result.sourcePath)
            addProperty("width", result.width)
            addProperty("height", result.height)
            // instances
            val gson = Gson()
            // Instances become plain maps that Gson serializes and that are then re-parsed into a
            // JsonArray, giving camelCase keys matching the InstanceResult fields.
            add("instances", JsonParser.parseString(gson.toJson(result.instances.map {
                mapOf(
                    "index" to it.index, "box" to it.box, "cls" to it.cls, "clsName" to it.clsName,
                    "score" to it.score, "quality" to it.quality, "freshness" to it.freshness,
                    "freshnessGrade" to it.freshnessGrade, "leanRate" to it.leanRate, "area" to it.area
                )
            })).asJsonArray)
            // The business and whole sections use snake_case keys, unlike the top-level camelCase
            // ones, and each is added only when present.
            result.business?.let { b ->
                add("business", JsonObject().apply {
                    addProperty("lean_rate", b.leanRate)
                    addProperty("min_quality", b.minQuality)
                    addProperty("min_freshness", b.minFreshness)
                    addProperty("num_cross", b.numCross)
                    addProperty("total_cross_area", b.totalCrossArea)
                })
            }
            result.whole?.let { w ->
                add("whole", JsonObject().apply {
                    addProperty("meat_area_px", w.meatAreaPx)
                    addProperty("lean_area_px", w.leanAreaPx)
                    addProperty("whole_image_lean_rate", w.wholeImageLeanRate)
                    addProperty("weighted_quality", w.weightedQuality)
                    addProperty("num_cross", w.numCross)
                })
            }
            add("timingMs", JsonObject().apply {
                result.timingMs.forEach { (k, v) -> addProperty(k, v) }
            })
        }
        // Overwrites any result.json already in the directory.
        File(dir, "result.json").writeText(json.toString(), Charsets.UTF_8)
    }

    /** 列表项，按时间倒序 */
    fun list(): List<AnalysisResult> {
        // listFiles yields null when root cannot be listed, which gives an empty list; the filter
        // keeps directories only.
        val entries = root.listFiles { f -> f.isDirectory } ?: return emptyList()
        // Descending name order puts the newest entry first. A directory without result.json, or
        // whose file fails to read or parse, is skipped instead of failing the whole list.
        return entries.sortedByDescending { it.name }.mapNotNull { dir ->
            val jsonFile = File(dir, "result.json")
            if (!jsonFile.exists()) return@mapNotNull null
            runCatching {
                val o = JsonParser.parseString(jsonFile.readText(Charsets.UTF_8)).asJsonObject
                parseAnalysisResultJson(o, dir.name, dir.lastModified())
            }.getOrNull()
        }
    }

    /**
     * Returns null when the entry has no result.json or when reading or parsing throws.
     */
    fun load(id: String): AnalysisResult? {
        val dir = File(root, id)
        val jsonFile = File(dir, "result.json")
        if (!jsonFile.exists()) return null
        return runCatching {
            val o = JsonParser.parseString(jsonFile.readText(Charsets.UTF_8)).asJsonObject
            parseAnalysisResultJson(o, id, dir.lastModified())
        }.getOrNull()
    }

    fun delete(id: String) {
        // Removes the directory and everything inside it; an unknown id removes nothing.
        File(root, id).deleteRecursively()
    }
}
