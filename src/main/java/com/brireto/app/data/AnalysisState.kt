/*
 * Tracks an analysis as idle, running by id, done with its result, or failed with its id and
 * message.
 */
package com.brireto.app.data

sealed class AnalysisState {
    data object Idle : AnalysisState()
    data class Running(val id: String) : AnalysisState()
    data class Done(val result: AnalysisResult) : AnalysisState()
    data class Error(val id: String, val message: String) : AnalysisState()
}
