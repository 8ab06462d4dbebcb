@file:JvmName("LeanRefinerKt")

package com.brireto.postproc

import kotlin.math.min
import org.opencv.core.CvType
import org.opencv.core.Mat

/**
 * 瘦肉 mask 的后处理：
 *   - refineLeanMaskByBrightness ：按 B 通道亮度迭代腐蚀，剔除瘦肉 mask 边缘偏亮的像素
 *   - expandLeanMaskByBChannel   ：按 B 通道阈值在横切区域内迭代膨胀瘦肉 mask
 *   - fillInternalHoles          ：填补 mask 内部不与边界连通的小空洞
 *
 * 前两者在阈值为 0 时直接返回原 mask。
 */
object LeanRefiner {

    /** brightness shrink 的收敛结果（out：finished refined mask） */
    class ShrinkResult(
        val mask: GrayMask,
        val iterations: Int,
        val totalRemoved: Int,
        val fatB: Double,
        val thresholdValue: Double,
    )

    /** brightness expand 的收敛结果 */
    class ExpandResult(
        val mask: GrayMask,
        val iterations: Int,
        val totalAdded: Int,
        val fatB: Double,
        val expandThresholdValue: Double,
        val leanB: Double?,
        val leanThresholdValue: Double?,
    )

    /**
     * 孤立小空洞填满：对找出的 hole 面积 ≤ cap 的空洞 fill；
     * 返回 (new_mask, n_holes, total_filled_pixels)。
     *
     * cap = min(maxHoleArea, crossArea * maxHoleAreaRatio)，只设置了其中一个时取该值，两者都未设置时不设上限。
     *
     * 实现技巧：构造一张上下左右各 pad 1 像素的 paddedMask，mask 反相（0↔1），paddedMask[pad区]=1，
     * 然后 floodFill 从 (0,0) 把与边界连通的背景改成 0，剩下的「1」即为孤立 hole，
     * 再根据 hole 连通域面积 ≤ cap 筛选，然后涂回 mask。
     */
    fun fillInternalHoles(
        mask: GrayMask,
        maxHoleArea: Int,
        maxHoleAreaRatio: Float,
        crossArea: Int,
    ): FillResult {
        val h = mask.h
        val w = mask.w
        /**
         * An empty mask has no holes, so it is returned as is without running floodFill.
         */
        if (mask.countNonZero() == 0) return FillResult(mask, 0, 0)

        // padding mask：多一圈 border=1，mask 反相
        val padH = h + 2
        val padW = w + 2
        val padded = ByteArray(padH * padW)
        /**
         * The one-pixel border is 1 so that it joins every edge-touching background pixel into one
         * region reachable from (0,0).
         */
        java.util.Arrays.fill(padded, 1.toByte())
        val padData = GrayMask(padded, padH, padW)
        for (y in 0 until h) {
            val dstOff = (y + 1) * padW + 1
            val srcOff = y * w
            for (x in 0 until w) {
                // The inversion makes background 1 and foreground 0, so that only background
                // pixels can be reached by the fill.
                padData.data[dstOff + x] = if (mask.data[srcOff + x] == 0.toByte()) 1 else 0
            }
        }

        // 在 padded 上 floodFill 从 (0, 0) 把与边界连通的背景填为 0
        val padMat = padData.toMat()
        // floodFill 要求掩图的尺寸为 `image+2`
        // 掩图须初始化为 0，非 0 像素会被 floodFill 视为不可填充。
        val floodMask = floodFillMask(h + 4, w + 4)
        /**
         * Seeding at (0,0) in the border reaches all background connected to the image edge and
         * sets it to 0; enclosed background stays 1.
         */
        Cv.floodFill(padMat, floodMask, 0, 0, 0.0)
        /**
         * The filled result is copied back into padData's buffer, which the hole extraction below
         * reads.
         */
        padMat.get(0, 0, padData.data)
        padMat.release()
        floodMask.release()

        // 现在 padData 里：0 = 原 mask 前景或与边界连通的背景，1 = 孤立 hole
        // 提取真正的 hole mask：padData[padded_mask区域]==1 即为 original hole
        val holeMask = BooleanArray(h * w)
        var totalFilled = 0
        for (y in 0 until h) {
            // The offset skips the one-pixel border, so padded (y+1, x+1) maps back to original
            // (y, x).
            val srcOff = (y + 1) * padW + 1
            val dstOff = y * w
            for (x in 0 until w) {
                if (padData.data[srcOff + x].toInt() == 1) {
                    holeMask[dstOff + x] = true
                    totalFilled++
                }
            }
        }
        /**
         * No enclosed background, so nothing can be filled and the original mask is returned
         * uncopied.
         */
        if (totalFilled == 0) return FillResult(mask, 0, 0)

        // cap 计算
        // -1 means no limit.
        var cap = if (maxHoleArea > 0) maxHoleArea else -1
        if (maxHoleAreaRatio > 0f && crossArea > 0) {
            // For example, crossArea 20000 with ratio 0.01 gives ratioCap 200; truncation toward
            // zero can make it 0, and then no hole is filled.
            val ratioCap = (crossArea * maxHoleAreaRatio).toInt()
            cap = if (cap > 0) min(cap, ratioCap) else ratioCap
        }

        // 用 connectedComponents 统计每个 hole 连通域面积，> cap 则 unflag
        if (cap >= 0) {
            val holeMaskGray = ByteArray(h * w)
            for (i in holeMaskGray.indices) if (holeMask[i]) holeMaskGray[i] = 1
            val holeGrayMask = GrayMask(holeMaskGray, h, w)
            val cc = Cv.connectedComponents(holeGrayMask)
            val nLabels = cc.first
            val labels = cc.second
            // 每个连通域的面积（label>0 的像素数）+ 是否被 unflag
            val unflag = BooleanArray(nLabels)
            val sizes = IntArray(nLabels)
            // Label 0 is the background of the hole mask, so only labels 1 and above are counted
            // as holes.
            for (l in labels) if (l > 0) sizes[l]++
            for (l in 1 until nLabels) unflag[l] = sizes[l] > cap
            for (i in labels.indices) {
                val l = labels[i]
                if (l > 0 && unflag[l]) holeMask[i] = false
            }
            // The count is redone because the holes over cap that were just dropped no longer
            // count.
            totalFilled = 0
            for (i in holeMask.indices) if (holeMask[i]) totalFilled++
            if (totalFilled == 0) return FillResult(mask, 0, 0)
        }

        // 把保留的 holeMask fill 到 mask
        val holeMaskGray = ByteArray(h * w)
        for (i in holeMaskGray.indices) if (holeMask[i]) holeMaskGray[i] = 1
        val holeGrayMask = GrayMask(holeMaskGray, h, w)
        /**
         * Labelling is run again so that the count covers only the holes kept after the cap; the
         * background label is subtracted.
         */
        val numHoles = Cv.connectedComponents(holeGrayMask).first - 1

        /**
         * Filling happens on a copy, so the caller's mask is left unchanged.
         */
        val out = mask.copy()
        for (i in holeMask.indices) {
            if (holeMask[i]) out.data[i] = 1
        }
        return FillResult(out, numHoles, totalFilled)
    }

    class FillResult(val mask: GrayMask, val numHoles: Int, val totalFilled: Int)

    /**
     * 以横切区域内非瘦肉像素的 B 均值减 [brightnessThreshold] 作阈值，
     * 迭代腐蚀，剔除瘦肉 mask 边缘 B 高于阈值的像素。
     */
    fun refineLeanMaskByBrightness(
        bChannel: ByteArray,
        lean: GrayMask,
        cross: GrayMask,
        brightnessThreshold: Int,
        maxIterations: Int,
        minPixelChange: Int,
    ): ShrinkResult {
        val h = lean.h; val w = lean.w
        if (brightnessThreshold == 0 || cross.countNonZero() == 0 ||
            lean.countNonZero() == 0) {
            // A threshold of 0, an empty cross or an empty lean mask turns the step off, and the
            // input mask itself is returned.
            return ShrinkResult(lean, 0, 0, 0.0, 0.0)
        }

        // fat 区域：横切区域内非瘦肉
        var sum = 0.0; var n = 0
        val total = h * w
        for (i in 0 until total) {
            if (cross.data[i] != 0.toByte() && lean.data[i] == 0.toByte()) {
                sum += bChannel[i].toInt() and 0xFF; n++
            }
        }
        /**
         * With fewer than 100 fat pixels the mean is taken as unreliable, so the mask is left
         * unrefined.
         */
        if (n < 100) {
            return ShrinkResult(lean, 0, 0, 0.0, 0.0)
        }
        val fatB = sum / n
        /**
         * For example, fatB 180 with brightnessThreshold 20 gives 160, and edge pixels with B
         * above 160 are removed.
         */
        val thresholdValue = fatB - brightnessThreshold

        var current = lean.copy()
        val kernel = Cv.ellipseKernel(5)
        var iter = 0; var totalRemoved = 0
        for (i in 0 until maxIterations) {
            // Each round works on a fresh buffer, so the returned mask never shares data with the
            // input lean mask.
            current = GrayMask(current.data.clone(), h, w)
            if (current.countNonZero() == 0) {
                iter = i + 1
                break
            }
            // Pixels that are set in current but cleared by erosion form the boundary band, about
            // 2 pixels deep with a 5 kernel.
            val eroded = Cv.erode8u(current, kernel)

            // 本轮要剔除的候选
            val toRemove = mutableListOf<Int>()
            for (y in 0 until h) {
                for (x in 0 until w) {
                    val idx = y * w + x
                    if (current.data[idx] != 0.toByte() && eroded.data[idx] == 0.toByte()
                        && bChannel[idx].toInt() and 0xFF > thresholdValue) {
                        toRemove.add(idx)
                    }
                }
            }
            // The removal is not applied, so iter stays at the last round that actually removed
            // pixels.
            if (toRemove.size < minPixelChange) {
                // 本轮剔除量过小 → 收敛跳出，不计入迭代次数
                break
            }
            for (idx in toRemove) current.data[idx] = 0
            totalRemoved += toRemove.size
            iter = i + 1
        }
        kernel.release()
        return ShrinkResult(current, iter, totalRemoved, fatB, thresholdValue)
    }

    /**
     * 按 B 通道阈值在横切区域内迭代膨胀 lean 区域。
     *
     * 仅当 [expandThreshold] != 0 时执行，膨胀边缘上的候选 pixel 要同时满足
     *   (a) 位于横切区域内，
     *   (b) B 低于横切区域内非瘦肉像素的 B 均值 - expandThreshold，
     *   (c) [expandLThreshold] != 0 时，B 还要低于瘦肉区域 B 均值 - expandLThreshold；
     * 本轮新增 >= minPixelChange 时才继续下一轮。
     */
    fun expandLeanMaskByBChannel(
        bChannel: ByteArray,
        refined: GrayMask,
        cross: GrayMask,
        expandThreshold: Int,
        expandLThreshold: Int,
        maxIterations: Int,
        minPixelChange: Int,
    ): ExpandResult {
        val h = refined.h; val w = refined.w
        if (expandThreshold == 0 || cross.countNonZero() == 0 ||
            refined.countNonZero() == 0) {
            // The two lean-side fields are null whenever the lean B limit was not used or not
            // computed.
            return ExpandResult(refined, 0, 0, 0.0, 0.0, null, null)
        }

        val total = h * w

        // 横切区域内、非瘦肉区域的 B 均值
        var sum = 0.0; var n = 0
        for (i in 0 until total) {
            if (cross.data[i] != 0.toByte() && refined.data[i] == 0.toByte()) {
                sum += bChannel[i].toInt() and 0xFF; n++
            }
        }
        // Fewer than 100 non-lean cross pixels give too small a sample, so no expansion is done.
        if (n < 100) {
            return ExpandResult(refined, 0, 0, 0.0, 0.0, null, null)
        }
        val fatB = sum / n
        val expandThresholdValue = fatB - expandThreshold

        // 瘦肉区域 B 均值阈值（expandLThreshold 非 0 时启用）
        val leanB: Double?; val leanThresholdValue: Double?
        if (expandLThreshold != 0) {
            val nLean = refined.countNonZero()
            if (nLean < 100) {
                // fatB and its threshold are still reported, but expansion is skipped when the
                // lean region is too small.
                return ExpandResult(refined, 0, 0, fatB, expandThresholdValue, null, null)
            }
            var leanSum = 0.0
            for (i in 0 until total) {
                if (refined.data[i] != 0.toByte()) leanSum += bChannel[i].toInt() and 0xFF
            }
            leanB = leanSum / nLean
            leanThresholdValue = leanB - expandLThreshold
        } else { leanB = null; leanThresholdValue = null }

        var current = refined.copy()
        val kernel = Cv.ellipseKernel(5)
        var iter = 0; var totalAdded = 0

        for (i in 0 until maxIterations) {
            current = GrayMask(current.data.clone(), h, w)
            val dilated = Cv.dilate8u(current, kernel)

            val toAdd = mutableListOf<Int>()
            for (y in 0 until h) for (x in 0 until w) {
                val idx = y * w + x
                // Only pixels in the new dilation ring can be candidates; pixels already in the
                // mask are skipped.
                if (dilated.data[idx] == 0.toByte() || current.data[idx] != 0.toByte()) continue
                if (cross.data[idx] == 0.toByte()) continue
                val bv = bChannel[idx].toInt() and 0xFF
                // The comparison is strict: a pixel whose B equals the threshold is not added.
                if (bv >= expandThresholdValue) continue
                if (leanThresholdValue != null && bv >= leanThresholdValue) continue
                toAdd.add(idx)
            }
            if (toAdd.size < minPixelChange) break
            for (idx in toAdd) current.data[idx] = 1
            totalAdded += toAdd.size
            iter = i + 1
        }
        kernel.release()
        return ExpandResult(current, iter, totalAdded, fatB, expandThresholdValue,
            leanB, leanThresholdValue)
    }
}

/**
 * 构造全 0 的 CV_8UC1 Mat（floodFill 的掩图用）。
 */
internal fun floodFillMask(h: Int, w: Int): Mat {
    // Mat.zeros gives the all-zero mask that floodFill needs in order to fill everywhere.
    return Mat.zeros(h, w, CvType.CV_8UC1)
}
