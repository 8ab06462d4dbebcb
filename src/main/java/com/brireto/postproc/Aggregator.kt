/*
 * Merges per-instance masks into one lean mask, measures how much of each cross instance it
 * covers, refines the lean pixels inside each cross and then measures the coverage again. The
 * steps are meant to run in their numbered order. refineAllCrosses edits the predLeanMask object
 * in place. recomputeCrossLeanRates then rewrites leanRate on the same CrossInfo objects that
 * precomputeCrossInfos created. Every mask is a flat, row-major h*w byte array, with pixel (x, y)
 * at index y*w+x, so all masks must share the image size.
 */
package com.brireto.postproc

/**
 * Cross intersection + Lean refinement.
 */
object Aggregator {

    /**
     * Per-cross metadata accumulated during aggregation.
     */
    class CrossInfo {
        var area: Double = 0.0
        var leanRate: Double = 0.0
        /**
         * Holds the rate from before refinement; only leanRate is overwritten after refinement, so
         * the two can be compared.
         */
        var initialLeanRate: Double = 0.0
        /**
         * Stays null when the qualities list is absent or too short for this index.
         */
        var quality: Int? = null
        var freshness: Int? = null
    }

    /**
     * Refinement statistics for a single cross.
     */
    class PerCrossStat(
        val crossIdx: Int,
        var initialLeanArea: Int = 0,
        var removed: Int = 0,
        var added: Int = 0,
        var filled: Int = 0,
        var fatBShrink: Double = 0.0,
        var shrinkThreshold: Double = 0.0,
        var fatBExpand: Double = 0.0,
        var expandThreshold: Double = 0.0,
        var leanB: Double? = null,
        var leanThreshold: Double? = null,
        var numHoles: Int = 0,
    )

    /**
     * Aggregate statistics for the refinement pipeline.
     */
    class RefineStats {
        /**
         * These are sums of the matching per-cross counts across all crosses.
         */
        var totalExpanded: Int = 0
        var totalFilled: Int = 0
        var totalRemoved: Int = 0
        val perCross: ArrayList<PerCrossStat> = ArrayList()
    }

    /**
     * Step 1: Build lean mask from semantic segmentation.
     *
     * If leanSemanticMask is provided, use it directly (copy to avoid mutation).
     * Otherwise, derive from classesFinal == 2.
     */
    fun buildPredLeanMask(
        leanSemanticMask: GrayMask?,
        masksFinalResized: List<GrayMask>,
        classesFinal: List<Int>,
        imageH: Int,
        imageW: Int,
    ): GrayMask {
        // Returns a copy because refineAllCrosses later edits this mask in place, and the caller's
        // mask must stay unchanged.
        if (leanSemanticMask != null) {
            return leanSemanticMask.copy()
        }
        val predLeanMask = GrayMask.zeros(imageH, imageW)
        for (idx in classesFinal.indices) {
            // Takes the union of all instances of class 2, so overlapping instances simply OR
            // together; an index past the end of the mask list is skipped.
            if (classesFinal[idx] == 2 && idx < masksFinalResized.size) {
                val data = masksFinalResized[idx].data
                for (i in data.indices) {
                    if (data[i] != 0.toByte()) {
                        // Any nonzero value becomes 1, so the result holds only 0 and 1.
                        predLeanMask.data[i] = 1
                    }
                }
            }
        }
        return predLeanMask
    }

    /**
     * Step 2: Pre-compute cross intersections with lean mask.
     */
    fun precomputeCrossInfos(
        crossIndicesFinal: List<Int>,
        masksFinalResized: List<GrayMask>,
        predLeanMask: GrayMask,
        qualitiesFinal: List<Int?>?,
        freshnessesFinal: List<Int?>?,
    ): Pair<Map<Int, GrayMask>, Map<Int, CrossInfo>> {
        val crossMasksResized = mutableMapOf<Int, GrayMask>()
        val crossInfos = mutableMapOf<Int, CrossInfo>()
        val h = predLeanMask.h
        val w = predLeanMask.w

        // Each index must be valid in masksFinalResized; this loop has no range guard.
        for (idx in crossIndicesFinal) {
            val mask = masksFinalResized[idx]
            val bin = GrayMask.zeros(h, w)
            var crossPixels = 0
            for (i in mask.data.indices) {
                if (mask.data[i] != 0.toByte()) {
                    bin.data[i] = 1
                    crossPixels++
                }
            }

            // For example, 200 cross pixels with 50 of them also lean gives 50/200 = 0.25; an
            // empty cross gives 0.0, which avoids dividing by zero.
            val leanRate = if (crossPixels > 0) {
                var intersection = 0
                for (i in 0 until h * w) {
                    if (predLeanMask.data[i] != 0.toByte() && bin.data[i] != 0.toByte()) {
                        intersection++
                    }
                }
                intersection.toDouble() / crossPixels.toDouble()
            } else 0.0

            val info = CrossInfo()
            info.area = crossPixels.toDouble()
            info.leanRate = leanRate
            info.initialLeanRate = leanRate
            if (qualitiesFinal != null && idx < qualitiesFinal.size) {
                info.quality = qualitiesFinal[idx]
            }
            if (freshnessesFinal != null && idx < freshnessesFinal.size) {
                info.freshness = freshnessesFinal[idx]
            }
            // Stores the binarized copy, keyed by the instance index rather than the loop
            // position.
            crossMasksResized[idx] = bin
            crossInfos[idx] = info
        }

        return Pair(crossMasksResized, crossInfos)
    }

    /**
     * Step 3: Refine lean mask within all cross regions.
     *
     * Processes each cross independently: shrink → expand → fill holes.
     */
    fun refineAllCrosses(
        bChannel: ByteArray,
        predLeanMask: GrayMask,
        crossMasks: List<GrayMask>,
        config: PostprocConfig,
    ): RefineStats {
        val leanBrightnessThreshold = config.leanBrightnessThreshold
        val leanFillHoles = config.leanFillHoles
        val leanMaxHoleArea = config.leanMaxHoleArea
        val leanMaxHoleAreaRatio = config.leanMaxHoleAreaRatio
        val leanExpandThreshold = config.leanExpandThreshold
        val leanExpandLThreshold = config.leanExpandLThreshold

        val refineStats = RefineStats()
        val h = predLeanMask.h
        val w = predLeanMask.w

        // Here crossIdx is the position in this list, not the instance index used as a map key by
        // the other steps.
        for ((crossIdx, crossMask) in crossMasks.withIndex()) {
            val perCross = PerCrossStat(crossIdx = crossIdx)
            refineStats.perCross.add(perCross)

            // Initial lean area within this cross.
            val leanInCross = GrayMask.zeros(h, w)
            var initialLeanArea = 0
            for (i in 0 until h * w) {
                if (predLeanMask.data[i] != 0.toByte() && crossMask.data[i] != 0.toByte()) {
                    leanInCross.data[i] = 1
                    initialLeanArea++
                }
            }
            perCross.initialLeanArea = initialLeanArea

            // A cross with no lean pixels is left untouched and keeps zero stats. Past this point
            // the cross mask has at least one set pixel, which the bbox() call below relies on.
            if (initialLeanArea == 0) continue

            // Extract bbox crops for B channel, lean mask, cross mask.
            val bbox = crossMask.bbox()!!
            // The end coordinates are exclusive, as the subtraction shows: x=10 and x2=30 give
            // cW=20.
            val (x, y, x2, y2) = bbox
            val cH = y2 - y
            val cW = x2 - x

            val bCrop = ByteArray(cH * cW)
            var cropLeanMask = GrayMask.zeros(cH, cW)
            var crossMaskRoi = GrayMask.zeros(cH, cW)

            for (yy in 0 until cH) {
                val srcOff = (y + yy) * w + x
                val dstOff = yy * cW
                System.arraycopy(bChannel, srcOff, bCrop, dstOff, cW)
                // Crops the lean pixels inside this cross rather than the full lean mask, so lean
                // pixels outside the cross do not take part in refinement.
                System.arraycopy(leanInCross.data, srcOff, cropLeanMask.data, dstOff, cW)
                System.arraycopy(crossMask.data, srcOff, crossMaskRoi.data, dstOff, cW)
            }

            // --- Shrink ---
            if (leanBrightnessThreshold != 0) {
                // A threshold of 0 turns shrinking off; the same rule holds for expansion below.
                val result = LeanRefiner.refineLeanMaskByBrightness(
                    bCrop, cropLeanMask, crossMaskRoi,
                    leanBrightnessThreshold,
                    config.leanRefineMaxIterations,
                    config.leanRefineMinPixelChange,
                )
                // Each stage passes its output mask to the next stage, so the order shrink, then
                // expand, then fill decides what each stage sees.
                cropLeanMask = result.mask
                refineStats.totalRemoved += result.totalRemoved
                perCross.removed = result.totalRemoved
                perCross.fatBShrink = result.fatB
                perCross.shrinkThreshold = result.thresholdValue
            }

            // --- Expand ---
            if (leanExpandThreshold != 0) {
                // Expansion works on the mask left after shrinking, inside the same cross region.
                val result = LeanRefiner.expandLeanMaskByBChannel(
                    bCrop, cropLeanMask, crossMaskRoi,
                    leanExpandThreshold, leanExpandLThreshold,
                    config.leanExpandMaxIterations,
                    config.leanExpandMinPixelChange,
                )
                cropLeanMask = result.mask
                refineStats.totalExpanded += result.totalAdded
                perCross.added = result.totalAdded
                perCross.fatBExpand = result.fatB
                perCross.expandThreshold = result.expandThresholdValue
                perCross.leanB = result.leanB
                perCross.leanThreshold = result.leanThresholdValue
            }

            // --- Fill holes ---
            if (leanFillHoles) {
                // The cross region's pixels in the crop are the reference area for the hole size
                // ratio.
                val crossArea = crossMaskRoi.countNonZero()
                // The hole limits combine an absolute area with a ratio tied to crossArea, so
                // larger crosses can allow larger holes.
                val result = LeanRefiner.fillInternalHoles(
                    cropLeanMask,
                    leanMaxHoleArea,
                    leanMaxHoleAreaRatio,
                    crossArea,
                )
                cropLeanMask = result.mask
                refineStats.totalFilled += result.totalFilled
                perCross.filled = result.totalFilled
                perCross.numHoles = result.numHoles
            }

            // Write back: clear cross region then paste refined mask.
            for (yy in 0 until cH) {
                // The write-back covers only the bbox; pixels outside it in the full mask keep
                // their values.
                val bigOff = (y + yy) * w + x
                val smallOff = yy * cW
                for (xx in 0 until cW) {
                    val bigIdx = bigOff + xx
                    val smallIdx = smallOff + xx

                    // Clear: drop existing lean pixels inside the cross region.
                    if (crossMaskRoi.data[smallIdx] != 0.toByte()) {
                        // Only pixels of the cross are cleared. Bbox pixels outside the cross keep
                        // their current lean value.
                        predLeanMask.data[bigIdx] = 0
                    }

                    // Paste: refined mask (maximum allows expanding outside cross).
                    val refined = cropLeanMask.data[smallIdx]
                    // Acts as a maximum: refined pixels switch lean on, but never switch it off.
                    // An outside pixel already at 1 with a refined value of 0 stays 1.
                    if (refined > predLeanMask.data[bigIdx]) {
                        predLeanMask.data[bigIdx] = refined
                    }
                }
            }
        }

        // Returns the stats, while the refined result itself lives in predLeanMask.
        return refineStats
    }

    /**
     * Step 4: Recompute final lean rates after refinement.
     */
    fun recomputeCrossLeanRates(
        predLeanMask: GrayMask,
        crossInfos: Map<Int, CrossInfo>,
        crossMasksResized: Map<Int, GrayMask>,
    ) {
        val h = predLeanMask.h
        val w = predLeanMask.w

        // Updates leanRate in place on the shared CrossInfo objects; initialLeanRate stays at its
        // first value.
        for ((idx, info) in crossInfos) {
            // A cross with no stored mask is skipped, so its earlier leanRate remains.
            val crossMask = crossMasksResized[idx] ?: continue
            var crossPixels = 0
            var intersection = 0
            for (i in 0 until h * w) {
                if (crossMask.data[i] != 0.toByte()) {
                    crossPixels++
                    if (predLeanMask.data[i] != 0.toByte()) {
                        intersection++
                    }
                }
            }
            // This is the same ratio as the first measurement, counted in one pass: 30 lean pixels
            // out of 120 cross pixels gives 0.25, and 0.0 if the cross is empty.
            info.leanRate = if (crossPixels > 0) intersection.toDouble() / crossPixels.toDouble()
            else 0.0
        }
    }
}
