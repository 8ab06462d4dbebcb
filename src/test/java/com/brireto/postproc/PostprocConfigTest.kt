/*
 * Checks PostprocConfig.fromJson against the constructor: missing keys fall back to the
 * constructor's defaults, the shipped asset file holds those same defaults, and each key lands in
 * its own field.
 */
package com.brireto.postproc

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

class PostprocConfigTest {
    @Test
    fun defaultsEqualTheConstructorsAndTheShippedFile() {
        assertEquals(PostprocConfig(), PostprocConfig.fromJson("{}"))
        // The path is relative to the module folder the tests run in.
        assertEquals(PostprocConfig(), PostprocConfig.fromJson(File("src/main/assets/configs/postproc_default.json").readText()))
    }

    @Test
    fun everyKeyIsRead() {
        // Every value differs from its default, so a key read into the wrong field shows up.
        val json = """{"conf_threshold": 0.5, "iou_threshold": 0.3, "mask_nms": false, "mask_iou_threshold": 0.4,
            "mask_merge_threshold": 0.7, "merge_classes": [], "lean_brightness_threshold": 5,
            "lean_refine_max_iterations": 6, "lean_refine_min_pixel_change": 7, "lean_expand_threshold": 8,
            "lean_expand_L_threshold": -9, "lean_expand_max_iterations": 10, "lean_expand_min_pixel_change": 11,
            "lean_fill_holes": false, "lean_max_hole_area": 12, "lean_max_hole_area_ratio": 0.25}"""
        // The positional arguments follow the order of the keys above.
        val expected = PostprocConfig(0.5, 0.3, false, 0.4, 0.7, emptySet(), 5, 6, 7, 8, -9, 10, 11, false, 12, 0.25f)
        assertEquals(expected, PostprocConfig.fromJson(json))
    }
}
