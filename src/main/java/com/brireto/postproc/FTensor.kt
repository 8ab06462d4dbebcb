package com.brireto.postproc

/** 行主序连续 float 张量（对应 Python 的 numpy float32 ndarray）。 */
class FTensor(val data: FloatArray, val dims: IntArray) {
    init {
        // The element count must equal the product of dims, so every index derived from rows/cols
        // stays inside data.
        require(data.size == dims.fold(1) { a, b -> a * b }) { "FTensor size mismatch" }
    }

    val rows: Int get() = dims[dims.size - 2]
    val cols: Int get() = dims[dims.size - 1]

    /** 按最后两维 (r, c) 取值。 */
    operator fun get(r: Int, c: Int): Float = data[r * cols + c]

    fun flatIndex(idx: IntArray): Int {
        var i = 0
        var stride = 1
        for (d in dims.size - 1 downTo 0) {
            // Strides grow from the last dimension, giving row-major order: for dims [2,3,4],
            // index [1,2,3] is 12+8+3=23.
            i += idx[d] * stride
            stride *= dims[d]
        }
        return i
    }

    /** 取第 k 个 [rows, cols] 通道切片（连续拷贝）。 */
    fun slice2(k: Int): FTensor {
        val n = rows * cols
        // Treats the tensor as stacked [rows, cols] planes; k must be below the product of the
        // leading dims.
        return FTensor(data.copyOfRange(k * n, (k + 1) * n), intArrayOf(rows, cols))
    }
}
