/*
 * Values for one detected instance, which HistoryStore.saveResult writes into result.json field by
 * field.
 */
package com.brireto.app.data

data class InstanceResult(
    val index: Int,
    val box: List<Double>,
    val cls: Int,
    val clsName: String,
    val score: Double,
    val quality: Int?,
    val freshness: Int?,
    val freshnessGrade: String,
    val leanRate: Double?,
    val area: Double?,
)
