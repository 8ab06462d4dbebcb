/*
 * Turns a decoded analysis payload into an AnalysisResult, either from a generic Map or from a
 * Gson JsonObject. Both paths read the same keys: per-instance records under instances, optional
 * business and whole summaries with snake_case keys, and a timingMs map of numbers. The id and
 * timestamp come from the caller, and so does sourcePath in the Map path. Required fields are read
 * with hard casts, optional ones become null, and counters fall back to zero. A missing
 * overlayPath throws in the Map path but yields null in the JsonObject path.
 */
package com.brireto.app.data

import com.google.gson.JsonObject

// ===================== JSON <-> 强类型 解析 =====================

/** 将 [Map] 解析为 [AnalysisResult]。 */
@Suppress("UNCHECKED_CAST")
fun parseAnalysisResult(
    map: Map<String, Any?>,
    id: String,
    timestamp: Long,
    sourcePath: String?,
): AnalysisResult {
    // A missing or non-list instances value gives an empty list. Each element must be a map:
    // index, box, cls, clsName, score and freshnessGrade throw when absent or of another type,
    // while quality, freshness, leanRate and area become null.
    val instList = (map["instances"] as? List<*>)?.map { item ->
        val m = item as Map<String, Any?>
        InstanceResult(
            index = (m["index"] as Number).toInt(),
            box = (m["box"] as List<Number>).map { it.toDouble() },
            cls = (m["cls"] as Number).toInt(),
            clsName = m["clsName"] as String,
            score = (m["score"] as Number).toDouble(),
            quality = (m["quality"] as? Number)?.toInt(),
            freshness = (m["freshness"] as? Number)?.toInt(),
            freshnessGrade = m["freshnessGrade"] as String,
            leanRate = (m["leanRate"] as? Number)?.toDouble(),
            area = (m["area"] as? Number)?.toDouble(),
        )
    } ?: emptyList()
    // business stays null when the key is absent. Inside it, an absent lean_rate, min_quality or
    // min_freshness maps to null, but num_cross and total_cross_area default to 0.
    val biz = (map["business"] as? Map<String, Any?>)?.let {
        BusinessMetrics(
            leanRate = (it["lean_rate"] as? Number)?.toDouble(),
            minQuality = (it["min_quality"] as? Number)?.toInt(),
            minFreshness = (it["min_freshness"] as? Number)?.toInt(),
            numCross = (it["num_cross"] as? Number)?.toInt() ?: 0,
            totalCrossArea = (it["total_cross_area"] as? Number)?.toDouble() ?: 0.0,
        )
    }
    // whole follows the same rule: the two pixel areas, read as Long, and num_cross default to
    // zero, while the two ratios default to null.
    val wholeM = (map["whole"] as? Map<String, Any?>)?.let {
        WholeMetrics(
            meatAreaPx = (it["meat_area_px"] as? Number)?.toLong() ?: 0L,
            leanAreaPx = (it["lean_area_px"] as? Number)?.toLong() ?: 0L,
            wholeImageLeanRate = (it["whole_image_lean_rate"] as? Number)?.toDouble(),
            weightedQuality = (it["weighted_quality"] as? Number)?.toDouble(),
            numCross = (it["num_cross"] as? Number)?.toInt() ?: 0,
        )
    }
    // Every timing value must be numeric, so a null or string entry throws, whereas a missing
    // timingMs yields an empty map.
    val timing = (map["timingMs"] as? Map<String, Any?>)
        ?.mapValues { (_, v) -> (v as Number).toDouble() }
        ?: emptyMap()
    // overlayPath, width and height are required here and throw if absent.
    return AnalysisResult(
        id = id,
        timestamp = timestamp,
        sourcePath = sourcePath,
        overlayPath = map["overlayPath"] as String,
        debugOverlayPath = map["debugOverlayPath"] as String?,
        width = (map["width"] as Number).toInt(),
        height = (map["height"] as Number).toInt(),
        instances = instList,
        business = biz,
        whole = wholeM,
        timingMs = timing,
    )
}

/** 从 JsonObject 构建 [AnalysisResult]；缺少 overlayPath 时返回 null。 */
fun parseAnalysisResultJson(json: JsonObject, id: String, timestamp: Long): AnalysisResult? {
    // The only early exit: without an overlayPath member, the whole result is null rather than an
    // exception.
    val overlay = json.get("overlayPath")?.asString ?: return null
    // sourcePath and debugOverlayPath treat an explicit JSON null like absence, and width and
    // height default to 0 when absent.
    return AnalysisResult(
        id = id,
        timestamp = timestamp,
        sourcePath = json.get("sourcePath")?.takeIf { !it.isJsonNull }?.asString,
        overlayPath = overlay,
        debugOverlayPath = json.get("debugOverlayPath")?.takeIf { !it.isJsonNull }?.asString,
        width = json.get("width")?.asInt ?: 0,
        height = json.get("height")?.asInt ?: 0,
        instances = json.getAsJsonArray("instances")?.map {
            val o = it.asJsonObject
            // Required instance members are read directly, so an absent one throws; the four
            // optional members map JSON null to Kotlin null.
            InstanceResult(
                index = o["index"].asInt,
                box = o.getAsJsonArray("box").map { b -> b.asDouble },
                cls = o["cls"].asInt,
                clsName = o["clsName"].asString,
                score = o["score"].asDouble,
                quality = o["quality"]?.takeUnless { it.isJsonNull }?.asInt,
                freshness = o["freshness"]?.takeUnless { it.isJsonNull }?.asInt,
                freshnessGrade = o["freshnessGrade"].asString,
                leanRate = o["leanRate"]?.takeUnless { it.isJsonNull }?.asDouble,
                area = o["area"]?.takeUnless { it.isJsonNull }?.asDouble,
            )
        } ?: emptyList(),
        business = json.getAsJsonObject("business")?.let {
            // The nullable metrics skip JSON null, but num_cross and total_cross_area only default
            // when the member is absent.
            BusinessMetrics(
                leanRate = it["lean_rate"]?.takeUnless { e -> e.isJsonNull }?.asDouble,
                minQuality = it["min_quality"]?.takeUnless { e -> e.isJsonNull }?.asInt,
                minFreshness = it["min_freshness"]?.takeUnless { e -> e.isJsonNull }?.asInt,
                numCross = it["num_cross"]?.asInt ?: 0,
                totalCrossArea = it["total_cross_area"]?.asDouble ?: 0.0,
            )
        },
        whole = json.getAsJsonObject("whole")?.let {
            // Mirrors the Map path: areas are Long and default to 0, and the ratios may be null.
            WholeMetrics(
                meatAreaPx = it["meat_area_px"]?.asLong ?: 0L,
                leanAreaPx = it["lean_area_px"]?.asLong ?: 0L,
                wholeImageLeanRate = it["whole_image_lean_rate"]?.takeUnless { e -> e.isJsonNull }?.asDouble,
                weightedQuality = it["weighted_quality"]?.takeUnless { e -> e.isJsonNull }?.asDouble,
                numCross = it["num_cross"]?.asInt ?: 0,
            )
        },
        timingMs = json.getAsJsonObject("timingMs")?.entrySet()
            ?.associate { it.key to it.value.asDouble } ?: emptyMap(),
    )
}
