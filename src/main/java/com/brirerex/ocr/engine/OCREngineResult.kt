package com.brirerex.ocr.engine

import com.brirerex.ocr.model.OCRBox
import com.brirerex.ocr.model.OCRResult
import com.brirerex.ocr.model.OCRRunResult

/** Raw engine output: per text line, its (box, text, confidence) words left to right. */
internal class OCREngineResult(val lines: List<List<Triple<OCRBox, String, Float>>>) {
    /** One result per line: words joined by a space, the box spanning them, the mean confidence. */
    fun toRunResult(): OCRRunResult = OCRRunResult(
        lines.map { words ->
            val first = words.first().first.points
            val last = words.last().first.points
            OCRResult(
                text = words.joinToString(" ") { it.second },
                confidence = words.map { it.third }.average().toFloat(),
                box = OCRBox(listOf(first[0], last[1], last[2], first[3])),
            )
        },
    )
}
