package com.brirerex.ocr.util

internal object MathUtils {
    /** Python's round(): 22.5 gives 22, 23.5 gives 24. */
    fun roundHalfToEven(value: Double): Int = Math.rint(value).toInt()
}
