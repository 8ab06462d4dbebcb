/*
 * Holds the tuning values for post-processing and builds them from a JSON string. fromJson parses
 * the text with Gson and reads each snake_case key through three private helpers. When a key is
 * absent, a helper returns a literal default that equals the matching constructor default, so a
 * missing key gives the same value as leaving that argument out. Keep the two sets of defaults in
 * step when changing either.
 */
package com.brireto.postproc

import com.google.gson.JsonParser

/**
 * Every field has a default, so PostprocConfig() equals fromJson("{}").
 */
data class PostprocConfig(
    val confThreshold: Double = 0.25,
    val iouThreshold: Double = 0.65,
    val maskNms: Boolean = true,
    val maskIouThreshold: Double = 0.2,
    val maskMergeThreshold: Double = 0.5,
    val mergeClasses: Set<Int> = setOf(0, 1),
    val leanBrightnessThreshold: Int = 1,
    val leanRefineMaxIterations: Int = 4,
    val leanRefineMinPixelChange: Int = 4,
    val leanExpandThreshold: Int = 1,
    val leanExpandLThreshold: Int = -40,
    val leanExpandMaxIterations: Int = 2,
    val leanExpandMinPixelChange: Int = 2,
    val leanFillHoles: Boolean = true,
    val leanMaxHoleArea: Int = 0,
    val leanMaxHoleAreaRatio: Float = 0.001f
) {
    companion object {
        fun fromJson(json: String): PostprocConfig {
            // Gson throws here if the text is not valid JSON or is not an object; keys the code
            // does not read are ignored.
            val jsonObject = JsonParser.parseString(json).asJsonObject
            // The set drops duplicates, so [1, 1, 0] becomes {0, 1}; a non-array value or a
            // non-numeric element throws.
            val mergeClassesSet = if (jsonObject.has("merge_classes")) {
                jsonObject.get("merge_classes").asJsonArray.map { it.asInt }.toSet()
            } else {
                setOf(0, 1)
            }
            // Keys match case-sensitively, so lean_expand_L_threshold needs the capital L; the
            // hole-area ratio is read as a Double and narrowed to Float.
            return PostprocConfig(
                confThreshold = jsonObject.getDoubleOrDefault("conf_threshold", 0.25),
                iouThreshold = jsonObject.getDoubleOrDefault("iou_threshold", 0.65),
                maskNms = jsonObject.getBooleanOrDefault("mask_nms", true),
                maskIouThreshold = jsonObject.getDoubleOrDefault("mask_iou_threshold", 0.2),
                maskMergeThreshold = jsonObject.getDoubleOrDefault("mask_merge_threshold", 0.5),
                mergeClasses = mergeClassesSet,
                leanBrightnessThreshold = jsonObject.getIntOrDefault("lean_brightness_threshold", 1),
                leanRefineMaxIterations = jsonObject.getIntOrDefault("lean_refine_max_iterations", 4),
                leanRefineMinPixelChange = jsonObject.getIntOrDefault("lean_refine_min_pixel_change", 4),
                leanExpandThreshold = jsonObject.getIntOrDefault("lean_expand_threshold", 1),
                leanExpandLThreshold = jsonObject.getIntOrDefault("lean_expand_L_threshold", -40),
                leanExpandMaxIterations = jsonObject.getIntOrDefault("lean_expand_max_iterations", 2),
                leanExpandMinPixelChange = jsonObject.getIntOrDefault("lean_expand_min_pixel_change", 2),
                leanFillHoles = jsonObject.getBooleanOrDefault("lean_fill_holes", true),
                leanMaxHoleArea = jsonObject.getIntOrDefault("lean_max_hole_area", 0),
                leanMaxHoleAreaRatio = jsonObject.getDoubleOrDefault("lean_max_hole_area_ratio", 0.001).toFloat()
            )
        }

        /**
         * Only an absent key yields the default; a key that is present, even with JSON null, goes
         * to asDouble, which throws if it cannot convert.
         */
        private fun com.google.gson.JsonObject.getDoubleOrDefault(key: String, default: Double): Double {
            return if (this.has(key)) this.get(key).asDouble else default
        }

        /**
         * Same presence rule as getDoubleOrDefault, converting with asInt.
         */
        private fun com.google.gson.JsonObject.getIntOrDefault(key: String, default: Int): Int {
            return if (this.has(key)) this.get(key).asInt else default
        }

        /**
         * Same presence rule as getDoubleOrDefault, converting with asBoolean.
         */
        private fun com.google.gson.JsonObject.getBooleanOrDefault(key: String, default: Boolean): Boolean {
            return if (this.has(key)) this.get(key).asBoolean else default
        }
    }
}
