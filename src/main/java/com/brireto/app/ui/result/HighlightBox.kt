/*
 * Holds one rectangle by its four edge coordinates, with no range checks.
 */
package com.brireto.app.ui.result

data class HighlightBox(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
)
