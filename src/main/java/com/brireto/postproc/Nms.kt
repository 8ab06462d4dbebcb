package com.brireto.postproc

/** Non-Maximum Suppression + mask helpers. */
object Nms {

    /**
     * Plain box NMS.
     * boxes: FloatArray of shape [n*4] in xyxy, scores: FloatArray of size n.
     * Returns the indices to keep, in **descending score order** of kept indices.
     */
    fun nms(boxes: FloatArray, n: Int, scores: FloatArray, iouThreshold: Float): IntArray {
        if (n == 0) return IntArray(0)
        // Boxes are copied into score order so that position k in x1..y2 and suppressed means the
        // k-th best box; order maps it back to the caller's index.
        val order = (0 until n).sortedByDescending { scores[it] }.toIntArray()
        val x1 = FloatArray(n); val y1 = FloatArray(n)
        val x2 = FloatArray(n); val y2 = FloatArray(n)
        for (k in 0 until n) {
            val idx = order[k]
            x1[k] = boxes[idx * 4]
            y1[k] = boxes[idx * 4 + 1]
            x2[k] = boxes[idx * 4 + 2]
            y2[k] = boxes[idx * 4 + 3]
        }
        val suppressed = BooleanArray(n)
        val keep = ArrayList<Int>()
        for (i in 0 until n) {
            // A box suppressed by a higher-scoring survivor is skipped entirely, so it can never
            // suppress others in turn.
            if (suppressed[i]) continue
            keep += order[i]
            for (j in i + 1 until n) {
                // intersection area
                val ix1 = maxOf(x1[i], x1[j])
                val iy1 = maxOf(y1[i], y1[j])
                val ix2 = minOf(x2[i], x2[j])
                val iy2 = minOf(y2[i], y2[j])
                val iw = maxOf(ix2 - ix1, 0f)
                val ih = maxOf(iy2 - iy1, 0f)
                val inter = iw * ih
                val area_i = (x2[i] - x1[i]) * (y2[i] - y1[i])
                val area_j = (x2[j] - x1[j]) * (y2[j] - y1[j])
                val union = area_i + area_j - inter
                // Compares inter > threshold * union instead of dividing, so a zero union (two
                // degenerate boxes) never divides by zero and never suppresses.
                if (inter > iouThreshold * union) {
                    suppressed[j] = true
                }
            }
        }
        return keep.toIntArray()
    }

    /**
     * Class-aware NMS: each box is shifted by class * (max coordinate + 1) so boxes of
     * different classes never overlap.
     * Works on xyxy in input image coords.
     */
    fun classAwareNms(
        boxes: FloatArray, n: Int, scores: FloatArray, classes: FloatArray, iouThreshold: Double,
    ): IntArray {
        if (n == 0) return IntArray(0)
        var maxCoord = Float.NEGATIVE_INFINITY
        for (i in 0 until n * 4) if (boxes[i] > maxCoord) maxCoord = boxes[i]
        // The offset is one more than the largest coordinate of any box, so class c occupies
        // [c*offset, c*offset + maxCoord] and ranges of different classes are disjoint. Example:
        // maxCoord 639 gives offset 640; a class-2 box at x=10 moves to x=1290.
        val offset = maxCoord + 1.0f
        val offsetBoxes = FloatArray(n * 4)
        for (k in 0 until n) {
            val cls = classes[k]
            // Class ids are used as floats directly; non-integer or negative ids still shift boxes
            // but the disjointness argument relies on non-negative integers.
            val s = cls * offset
            offsetBoxes[k * 4]     = boxes[k * 4]     + s
            offsetBoxes[k * 4 + 1] = boxes[k * 4 + 1] + s
            offsetBoxes[k * 4 + 2] = boxes[k * 4 + 2] + s
            offsetBoxes[k * 4 + 3] = boxes[k * 4 + 3] + s
        }
        return nms(offsetBoxes, n, scores, iouThreshold.toFloat())
    }

    /** Mask IoU on (h, w) flat bytes (1 = pixel set). */
    fun maskIou(a: GrayMask, b: GrayMask): Double {
        val totalN = a.h * a.w
        var inter = 0
        var countA = 0
        var countB = 0
        for (i in 0 until totalN) {
            val va = a.data[i] != 0.toByte()
            val vb = b.data[i] != 0.toByte()
            if (va) countA++
            if (vb) countB++
            if (va && vb) inter++
        }
        val union = countA + countB - inter
        // The small epsilon keeps two empty masks at IoU 0 instead of dividing by zero.
        return (inter / (union + 1e-7f)).toDouble()
    }

    /**
     * intersect / area_small.
     * Symmetric variant used for same-label mask merging.
     */
    fun maskOverlapRatio(a: GrayMask, b: GrayMask): Double {
        val totalN = a.h * a.w
        var inter = 0
        var countA = 0
        var countB = 0
        for (i in 0 until totalN) {
            val va = a.data[i] != 0.toByte()
            val vb = b.data[i] != 0.toByte()
            if (va) countA++
            if (vb) countB++
            if (va && vb) inter++
        }
        val small = minOf(countA, countB)
        // Dividing by the smaller area makes the ratio symmetric and reaches 1 when one mask lies
        // fully inside the other, even if IoU is low.
        return (inter / (small + 1e-7f)).toDouble()
    }

    /** Keep only the largest connected component. */
    fun keepLargestConnectedComponent(mask: GrayMask): GrayMask {
        if (mask.countNonZero() == 0) return mask.copy()
        val bb = mask.bbox() ?: return mask.copy()
        // bbox is read as exclusive x2/y2 here, since crop width is x2 - x1 and rows copy cw
        // pixels.
        val (x1, y1, x2, y2) = bb
        val ch = y2 - y1; val cw = x2 - x1
        val crop = GrayMask(ByteArray(ch * cw), ch, cw)
        for (y in 0 until ch) {
            val srcOff = (y + y1) * mask.w + x1
            val dstOff = y * cw
            System.arraycopy(mask.data, srcOff, crop.data, dstOff, cw)
        }
        val (numLabels, labels, stats) = Cv.connectedComponentsWithStats(crop)
        val out = GrayMask.zeros(mask.h, mask.w)
        // One label means only background was found in the crop; the input is returned unchanged.
        if (numLabels <= 1) {
            return mask.copy()
        }
        // Label 0 = background. Find (label, area) with max area among labels >= 1.
        var bestLabel = 1
        var bestArea = Int.MIN_VALUE
        for (lbl in 1 until numLabels) {
            // Stats rows have five entries per label, with the pixel area in the last column.
            val area = stats[lbl * 5 + 4]  // CC_STAT_AREA index = 4
            if (area > bestArea) { bestArea = area; bestLabel = lbl }
        }
        for (i in 0 until ch * cw) {
            if (labels[i] == bestLabel) {
                // Maps the crop's linear index back to full-mask coordinates by adding the crop
                // origin.
                out.data[(i / cw + y1) * mask.w + (i % cw) + x1] = 1
            }
        }
        return out
    }

    /**
     * Result of [maskNms]: the kept detection indices (into the input boxes / masks arrays) plus
     * the post-merge masks/boxes for the entries of merge classes.
     */
    class MaskNmsResult(
        val keep: IntArray,
        val mergedMasks: Map<Int, GrayMask>,      // index → final mask (after merge)
        val mergedBoxes: Map<Int, FloatArray>,    // index → final xyxy box
    )

    /**
     * Two-pass mask NMS.
     *
     * Pass 1: class-aware NMS on the (x1,y1,x2,y2) rectangles.
     * Pass 2: per-class handling of the survivors. For classes listed in [mergeClasses]
     *         same-label masks with overlap ratio > [maskMergeThres] are unioned, the largest
     *         connected component is kept and the box is re-derived from the mask's bbox.
     *         For every other class standard mask IoU NMS is applied.
     */
    fun maskNms(
        boxes: FloatArray, n: Int, scores: FloatArray,
        masks: List<GrayMask>,
        classes: FloatArray,
        iouThres: Double,
        maskIouThres: Double,
        maskMergeThres: Double?,
        mergeClasses: Set<Int>,
    ): MaskNmsResult {
        if (n == 0) return MaskNmsResult(IntArray(0), emptyMap(), emptyMap())

        /**
         * Without an explicit merge threshold, masks merge once their overlap exceeds a third of
         * the smaller mask.
         */
        val mergeThres = maskMergeThres ?: 0.3333333333333333
        val rectKept = classAwareNms(boxes, n, scores, classes, iouThres)
        /**
         * rectKept is empty here only if n > 0 yet NMS kept nothing, which the shown nms never
         * does; the guard just avoids grouping work.
         */
        if (rectKept.isEmpty()) return MaskNmsResult(rectKept, emptyMap(), emptyMap())

        val finalKeep = ArrayList<Int>()
        val mergedMasks = HashMap<Int, GrayMask>()
        val mergedBoxes = HashMap<Int, FloatArray>()

        // Group rect-kept detections by class, sort each group by score desc.
        val classSet = rectKept.map { classes[it] }.toSortedSet()
        for (cls in classSet) {
            // Groups are re-sorted by score so each merge group is led by its highest-scoring
            // member, whose index then carries the merged result.
            val groupIdx = rectKept.filter { classes[it] == cls }.sortedByDescending { scores[it] }
            // Class ids are matched against mergeClasses after truncation to Int.
            if (mergeClasses.contains(cls.toInt())) {
                // mask-overlap merge within this class.
                val merged = mergeOverlappingMasks(
                    groupIdx, masks, boxes, mergeThres
                )
                for (newIdx in merged.indices) finalKeep.add(newIdx)
                for ((idx, mask) in merged.masks) mergedMasks[idx] = mask
                for ((idx, box) in merged.boxes) mergedBoxes[idx] = box
            } else {
                // Standard mask IoU NMS within this class.
                val suppressed = BooleanArray(groupIdx.size)
                for (i in groupIdx.indices) {
                    if (suppressed[i]) continue
                    finalKeep.add(groupIdx[i])
                    for (j in i + 1 until groupIdx.size) {
                        val iou = maskIou(masks[groupIdx[i]], masks[groupIdx[j]])
                        if (iou > maskIouThres) suppressed[j] = true
                    }
                }
            }
        }
        return MaskNmsResult(finalKeep.toIntArray(), mergedMasks, mergedBoxes)
    }

    private class MergeResult(
        val indices: List<Int>,
        val masks: List<Pair<Int, GrayMask>>,
        val boxes: List<Pair<Int, FloatArray>>,
    )

    /**
     * Group overlapping same-class masks and union them. Returns the detection index of each
     * group's first member together with its cleaned mask and box; single-member groups whose
     * cleaned mask is empty are dropped.
     */
    private fun mergeOverlappingMasks(
        indices: List<Int>,
        masks: List<GrayMask>,
        boxes: FloatArray,
        mergeThres: Double,
    ): MergeResult {
        val n = indices.size
        val used = BooleanArray(n)
        val outIdx = ArrayList<Int>()
        val outMasks = ArrayList<Pair<Int, GrayMask>>()
        val outBoxes = ArrayList<Pair<Int, FloatArray>>()
        for (i in 0 until n) {
            if (used[i]) continue
            val group = ArrayList<Int>()
            group += i
            used[i] = true
            for (j in i + 1 until n) {
                if (used[j]) continue
                var touches = false
                for (k in group) {
                    // A candidate joins the group if it overlaps any current member, so groups
                    // grow transitively in score order.
                    if (maskOverlapRatio(masks[indices[k]], masks[indices[j]]) > mergeThres) {
                        touches = true; break
                    }
                }
                if (touches) {
                    group += j
                    used[j] = true
                }
            }
            if (group.size > 1) {
                // The union canvas takes its size from the first mask overall, so all masks are
                // expected to share one (h, w).
                val h = masks[0].h; val w = masks[0].w
                val union = GrayMask.zeros(h, w)
                for (k in group) {
                    val src = masks[indices[k]]
                    for (p in src.data.indices) {
                        if (src.data[p] != 0.toByte()) union.data[p] = 1
                    }
                }
                val largest = keepLargestConnectedComponent(union)
                val bb = largest.bbox()
                val box = if (bb != null) {
                    floatArrayOf(
                        bb[0].toFloat(), bb[1].toFloat(),
                        (bb[2] - 1).toFloat(), (bb[3] - 1).toFloat()
                    )
                } else {
                    // Falls back to the leader's original rectangle when the cleaned union has no
                    // pixels.
                    val boxOff = indices[group[0]] * 4
                    floatArrayOf(boxes[boxOff], boxes[boxOff+1], boxes[boxOff+2], boxes[boxOff+3])
                }
                outMasks += indices[group[0]] to largest
                outBoxes += indices[group[0]] to box
                outIdx += indices[group[0]]
            } else {
                val cleaned = keepLargestConnectedComponent(masks[indices[group[0]]])
                val bb = cleaned.bbox()
                // A single-member group whose cleaned mask is empty is dropped, unlike a merged
                // group, which always keeps a box.
                if (bb != null) {
                    val box = floatArrayOf(
                        bb[0].toFloat(), bb[1].toFloat(),
                        (bb[2] - 1).toFloat(), (bb[3] - 1).toFloat()
                    )
                    outMasks += indices[group[0]] to cleaned
                    outBoxes += indices[group[0]] to box
                    outIdx += indices[group[0]]
                }
            }
        }
        return MergeResult(outIdx, outMasks, outBoxes)
    }
}
