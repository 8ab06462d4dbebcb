/*
 * Averages a two-channel quality and freshness map over each cross mask to give integer scores per
 * detection. The maps are resized first to the original image size and then, if different, to the
 * mask size, so that flat pixel indices line up with the mask data. Only class-1 detections with
 * at least one set mask pixel get values; every other entry stays null, and the lists keep the
 * order of the given masks.
 */
package com.brireto.postproc

import kotlin.math.round

object QualityExtractor {

    /**
     * Extract per-cross quality (mean*100) and freshness (mean*10) from qf_pred.
     */
    fun extractCrossQualityFreshness(
        qf: FTensor, masks: List<GrayMask>, classes: FloatArray,
        origH: Int, origW: Int,
    ): Pair<List<Int?>, List<Int?>> {
        // Channel 0 is read as quality and channel 1 as freshness.
        require(qf.dims.size == 3 && qf.dims[0] == 2)
        val qh = qf.dims[1]; val qw = qf.dims[2]
        val n = masks.size
        val qualities = MutableList<Int?>(n) { null }
        val freshnesses = MutableList<Int?>(n) { null }
        if (n == 0) return Pair(qualities, freshnesses)

        // resize to orig
        var qValFull = Cv.resize32f(qf.slice2(0).data, qh, qw, origW, origH)
        var fValFull = Cv.resize32f(qf.slice2(1).data, qh, qw, origW, origH)

        // resize to mask spatial
        val mH = masks[0].h; val mW = masks[0].w
        if (origW != mW || origH != mH) {
            qValFull = Cv.resize32f(qValFull, origH, origW, mW, mH)
            fValFull = Cv.resize32f(fValFull, origH, origW, mW, mH)
        }

        for (i in 0 until n) {
            if (classes[i].toInt() != 1) continue
            val md = masks[i].data
            var sumQ = 0.0; var sumF = 0.0; var count = 0
            for (j in md.indices) {
                if (md[j] != 0.toByte()) { sumQ += qValFull[j]; sumF += fValFull[j]; count++ }
            }
            if (count > 0) {
                // A mean quality of 0.734 gives 73, and the same mean freshness gives 7.
                qualities[i] = round(sumQ / count * 100.0).toInt()
                freshnesses[i] = round(sumF / count * 10.0).toInt()
            }
        }
        return Pair(qualities, freshnesses)
    }
}
