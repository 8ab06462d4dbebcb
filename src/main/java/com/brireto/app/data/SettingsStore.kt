/*
 * Persists the confidence threshold and the debug flag in the private brireto_settings
 * preferences. It mirrors the flag in a StateFlow that is seeded at construction and updated by
 * setDebugMode and reset. effectiveConfigJson combines a bundled post-processing JSON with the
 * current threshold.
 */
package com.brireto.app.data

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.JsonParser

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 轻量持久化配置：置信度阈值（Double）+ 调试模式（Boolean）。
 *
 * 使用 SharedPreferences（键名 brireto_settings）；debugMode 以 StateFlow 暴露以驱动 UI。
 */
class SettingsStore(context: Context) {

    companion object {
        const val DEFAULT_CONF = 0.25
        const val KEY_CONF = "conf_threshold"
        const val KEY_DEBUG = "debug_mode"
    }

    private val prefs: SharedPreferences = context.getSharedPreferences("brireto_settings", Context.MODE_PRIVATE)

    /**
     * Seeded once from storage, so flag changes must go through setDebugMode or reset to keep the
     * flow and the stored value in step.
     */
    private val _debugMode = MutableStateFlow(prefs.getBoolean(KEY_DEBUG, false))
    val debugMode: StateFlow<Boolean> = _debugMode

    /**
     * SharedPreferences has no double type, so the value is kept as its raw IEEE 754 bits in a
     * Long. The round trip is exact, and the default is encoded the same way.
     */
    fun confThreshold(): Double =
        java.lang.Double.longBitsToDouble(prefs.getLong(KEY_CONF, DEFAULT_CONF.toRawBits()))

    fun setConfThreshold(v: Double) {
        prefs.edit().putLong(KEY_CONF, v.toRawBits()).apply()
    }

    fun isDebugMode(): Boolean = _debugMode.value

    fun setDebugMode(v: Boolean) {
        prefs.edit().putBoolean(KEY_DEBUG, v).apply()
        // apply() writes asynchronously, but the flow updates at once.
        _debugMode.value = v
    }

    /** 清空全部配置，恢复默认值（conf=0.25, debug=false）。 */
    fun reset() {
        // clear removes every key in this file, so confThreshold falls back to DEFAULT_CONF.
        prefs.edit().clear().apply()
        _debugMode.value = false
    }

    /**
     * 合并 assets/configs/postproc_default.json 与当前 conf 阈值，返回生效配置 JSON 字符串。
     */
    fun effectiveConfigJson(context: Context): String {
        // The asset is read and parsed on every call; a missing file or a non-object root throws.
        val text = context.assets.open("configs/postproc_default.json")
            .bufferedReader().use { it.readText() }
        val obj = JsonParser.parseString(text).asJsonObject
        // Replaces any conf_threshold already present in the asset.
        obj.addProperty("conf_threshold", confThreshold())
        return obj.toString()
    }
}
