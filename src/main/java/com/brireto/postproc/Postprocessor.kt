/*
 * Turns raw segmentation-model outputs into per-detection boxes, classes, scores, masks and cross
 * metrics for one image. runRawOutputs decodes detections, drops empty masks and, when semantic
 * logits are present, class-2 instances, then reads quality and freshness and, if enabled, runs
 * class-aware box NMS followed by mask NMS with merges. It then builds the lean mask, cross infos,
 * refinement stats and metrics through Aggregator and Metrics. Boxes, confidences, classes,
 * coefficients and masks are kept as parallel arrays, and every filter applies one index list to
 * all of them so that position i keeps naming the same detection.
 */
package com.brireto.postproc

class Postprocessor(val config: PostprocConfig = PostprocConfig()) {

    /**
     * Per-image output whose list fields are parallel, with one entry per final detection in the
     * same order; the remaining fields hold image-wide results.
     */
    class DetectionResult {
        val boxes = ArrayList<FloatArray>()
        val classes = ArrayList<Int>()
        val scores = ArrayList<Float>()
        val masks = ArrayList<GrayMask>()
        val qualities = ArrayList<Int?>()
        val freshnesses = ArrayList<Int?>()
        var predLeanMask: GrayMask? = null
        /**
         * Positions in the final lists whose class is 1, in ascending order; crossMasks and
         * crossInfos are looked up by these positions.
         */
        val crossIndices = ArrayList<Int>()
        var crossMasks: Map<Int, GrayMask> = emptyMap()
        var crossInfos: Map<Int, Aggregator.CrossInfo> = emptyMap()
        /**
         * Stays null when mask NMS did not run; otherwise each entry is a position in the arrays
         * as they stood before box NMS.
         */
        var keepIndices: IntArray? = null
        var business: Metrics.BusinessMetrics? = null
        var whole: Metrics.WholeMetrics? = null
        var refineStats: Aggregator.RefineStats? = null
    }

    /**
     * Boxes arrive in the inputH x inputW model space and are rescaled to origH x origW; bChannel
     * is only passed on to cross refinement.
     */
    fun runRawOutputs(
        output0: FTensor, proto: FTensor,
        semLogits: FTensor?, qfPred: FTensor?,
        bChannel: ByteArray,
        origH: Int, origW: Int,
        inputH: Int = 640, inputW: Int = 640,
    ): DetectionResult {
        val result = DetectionResult()

        // 1. Parse raw detections
        val pd = Decode.parseRawOutputs(output0, config.confThreshold, config.iouThreshold)
        val nd = pd.count

        // 2. Generate masks
        var instMasks = if (nd > 0)
            // Masks are produced at model input resolution and are rescaled to the original size
            // only later, after filtering.
            Decode.processMask(proto, pd.coeffs, pd.boxes, nd, inputH, inputW, true)
        else emptyList()

        // Filter out empty masks
        var boxes = pd.boxes
        var confs = pd.conf
        var cls = pd.cls
        var coeffs = pd.coeffs
        if (nd > 0) {
            // A detection whose mask has no set pixel is dropped from every parallel array; for
            // example, if masks 1 and 3 of four are empty, validIdx is [0, 2].
            val validIdx = (instMasks.indices).filter { instMasks[it].countNonZero() > 0 }
            if (validIdx.size != instMasks.size) {
                instMasks = select(instMasks, validIdx)
                boxes = selectRows4(boxes, validIdx)
                confs = selectF(confs, validIdx)
                cls = selectF(cls, validIdx)
                // Coefficients are rows of pd.nm values, so they need the general row selector
                // rather than the 4-wide one.
                coeffs = selectRows(coeffs, validIdx, pd.nm)
            }
        }

        val nFiltered = instMasks.size
        // Boxes are scaled after the empty-mask filter, so nFiltered rows are converted rather
        // than the original nd.
        var boxesXyxy = Decode.scaleBoxes(inputH, inputW, boxes, nFiltered, origH, origW)

        // 3. Semantic lean mask
        val leanMask = if (semLogits != null) {
            Decode.semanticLeanMask(semLogits, origH, origW).also {
                // Drop class-2 instances
                if (nFiltered > 0) {
                    // Class-2 instances are removed only when semantic logits exist; without them
                    // they stay in the detection lists.
                    val keep = (0 until nFiltered).filter { cls[it].toInt() != 2 }
                    if (keep.size != nFiltered) {
                        instMasks = select(instMasks, keep)
                        boxesXyxy = selectRows4(boxesXyxy, keep)
                        confs = selectF(confs, keep)
                        cls = selectF(cls, keep)
                        coeffs = selectRows(coeffs, keep, pd.nm)
                    }
                }
            }
        } else null

        // 4. Cross quality + freshness
        val nKept = instMasks.size
        var qualities: List<Int?>? = null
        var freshnesses: List<Int?>? = null
        if (qfPred != null) {
            // Runs after both filters, so the returned lists are parallel to instMasks and cls at
            // size nKept.
            val (q, f) = QualityExtractor.extractCrossQualityFreshness(qfPred, instMasks, cls, origH, origW)
            qualities = q; freshnesses = f
        }

        // 5. Resize masks + mask-IoU NMS
        var scaledMasks: List<GrayMask>
        var finalBoxesXyxy: FloatArray
        var finalCls: FloatArray
        var finalConfs: FloatArray
        var finalQualities: List<Int?>?
        var finalFreshnesses: List<Int?>?
        var keepIndices: IntArray? = null

        // With mask NMS off or nothing left, the else branch keeps every detection in its current
        // order and keepIndices stays null.
        if (config.maskNms && nKept > 0) {
            val nmsResult = Nms.classAwareNms(boxesXyxy, nKept, confs, cls, config.iouThreshold)
            val keptIdx = nmsResult.toList()
            val kept = keptIdx.size

            // Only box-NMS survivors are upscaled, so rawMasks is indexed by position among those
            // survivors, matching boxesK, clsK and confsK.
            val rawMasks = nmsResult.map { Decode.scaleMaskToOrig(instMasks[it], origH, origW) }

            val boxesK = selectRows4(boxesXyxy, keptIdx)
            val clsK = selectF(cls, keptIdx)
            val confsK = selectF(confs, keptIdx)

            val mnRes = Nms.maskNms(
                boxesK, kept, confsK, rawMasks, clsK,
                config.iouThreshold, config.maskIouThreshold,
                config.maskMergeThreshold, config.mergeClasses,
            )

            val nFinal = mnRes.keep.size
            // Nms.maskNms indexes into the class-aware survivors, so each kept slot is mapped back
            // through nmsResult to a position in the pre-NMS arrays; qualities and freshnesses are
            // looked up by that position.
            keepIndices = IntArray(nFinal) { nmsResult[mnRes.keep[it]] }

            scaledMasks = mnRes.keep.map { rawMasks[it] }
            finalBoxesXyxy = FloatArray(nFinal * 4)
            finalCls = FloatArray(nFinal)
            finalConfs = FloatArray(nFinal)
            for (i in 0 until nFinal) {
                // Copies the 4 coordinates of survivor mnRes.keep[i] into row i; for example,
                // keep[i] = 2 copies boxesK[8..11] into finalBoxesXyxy[i*4..i*4+3].
                boxesK.copyInto(finalBoxesXyxy, i * 4, mnRes.keep[i] * 4, mnRes.keep[i] * 4 + 4)
                finalCls[i] = clsK[mnRes.keep[i]]
                finalConfs[i] = confsK[mnRes.keep[i]]
            }

            // Update freshness/quality
            finalQualities = if (qualities != null) keepIndices.map { qualities[it] } else null
            finalFreshnesses = if (freshnesses != null) keepIndices.map { freshnesses[it] } else null

            // Apply merges
            for (i in 0 until mnRes.keep.size) {
                val survivor = mnRes.keep[i]
                // Merges are keyed like mnRes.keep, by position among the class-aware survivors,
                // while scaledMasks and finalBoxesXyxy are indexed by final slot i.
                mnRes.mergedMasks[survivor]?.also { scaledMasks = replace(scaledMasks, i, it) }
                mnRes.mergedBoxes[survivor]?.also {
                    it.copyInto(finalBoxesXyxy, i * 4, 0, 4)
                }
            }
        } else {
            // Without NMS every kept mask is rescaled and the pre-NMS arrays become the final ones
            // directly.
            scaledMasks = instMasks.map { Decode.scaleMaskToOrig(it, origH, origW) }
            finalBoxesXyxy = boxesXyxy
            finalCls = cls
            finalConfs = confs
            finalQualities = qualities
            finalFreshnesses = freshnesses
        }

        val finalMasks = scaledMasks

        // Classes travel as floats through decoding and NMS and are converted to integers only
        // here for grouping.
        val finalClsInt = (0 until finalCls.size).map { finalCls[it].toInt() }

        // 6. Build Pred Lean Mask
        result.predLeanMask = Aggregator.buildPredLeanMask(leanMask, finalMasks, finalClsInt, origH, origW)

        // 7. Precompute cross masks + infos
        result.crossIndices.addAll(finalClsInt.withIndex().filter { it.value == 1 }.map { it.index })

        // Cross masks and infos are keyed by final position, which is why later steps read
        // crossMasks[it] for each entry of crossIndices.
        val (crossMasks, crossInfos) = Aggregator.precomputeCrossInfos(
            result.crossIndices, finalMasks, result.predLeanMask!!,
            finalQualities, finalFreshnesses,
        )
        result.crossMasks = crossMasks
        result.crossInfos = crossInfos

        // 8. Refine crosses against the b channel
        val stats = Aggregator.refineAllCrosses(
            bChannel, result.predLeanMask!!,
            result.crossIndices.map { crossMasks[it]!! }, config,
        )

        // 9. Recompute CrossInfo.leanRate
        Aggregator.recomputeCrossLeanRates(result.predLeanMask!!, crossInfos.toMutableMap(), crossMasks)

        // 10. Whole-image aggregation
        val wholeMasksOnly = finalClsInt.withIndex().filter { it.value == 0 }.map { finalMasks[it.index] }
        // The pixel count is widened to Long before multiplying, so very large images do not
        // overflow Int.
        result.business = Metrics.businessMetrics(crossInfos, origH.toLong() * origW)
        // Only class-0 masks count as whole masks here; crosses are passed separately through
        // their precomputed masks.
        result.whole = Metrics.wholeImageMetrics(result.predLeanMask!!, wholeMasksOnly, result.crossIndices.map { crossMasks[it]!! }, crossInfos)

        // 11. Assemble
        for (i in finalMasks.indices) {
            result.boxes.add(floatArrayOf(finalBoxesXyxy[i*4], finalBoxesXyxy[i*4+1], finalBoxesXyxy[i*4+2], finalBoxesXyxy[i*4+3]))
            result.classes.add(finalClsInt[i])
            result.scores.add(finalConfs[i])
            result.masks.add(finalMasks[i])
            // Each entry becomes null when quality prediction was not supplied, keeping the list
            // the same length as the boxes.
            result.qualities.add(if (finalQualities != null) finalQualities[i] else null)
            result.freshnesses.add(if (finalFreshnesses != null) finalFreshnesses[i] else null)
        }
        result.keepIndices = keepIndices
        result.refineStats = stats

        return result
    }

    private fun <T> select(list: List<T>, idx: List<Int>): List<T> = idx.map { list[it] }

    private fun selectF(arr: FloatArray, idx: List<Int>): FloatArray {
        return FloatArray(idx.size) { arr[idx[it]] }
    }

    private fun selectRows4(arr: FloatArray, idx: List<Int>): FloatArray {
        val dst = FloatArray(idx.size * 4)
        // Flat index i maps to row i / 4 and column i % 4; with idx [2, 0], dst[5] reads arr[0 * 4
        // + 1].
        for (i in dst.indices) dst[i] = arr[idx[i / 4] * 4 + (i % 4)]
        return dst
    }

    private fun selectRows(arr: FloatArray, idx: List<Int>, cols: Int): FloatArray {
        val dst = FloatArray(idx.size * cols)
        // Same mapping as selectRows4 with cols columns per row; an empty idx yields an empty
        // array.
        for (i in dst.indices) dst[i] = arr[idx[i / cols] * cols + (i % cols)]
        return dst
    }

    private fun <T> replace(list: List<T>, i: Int, v: T): List<T> {
        // Returns a modified copy, leaving the passed list unchanged.
        val m = list.toMutableList(); m[i] = v; return m
    }
}
