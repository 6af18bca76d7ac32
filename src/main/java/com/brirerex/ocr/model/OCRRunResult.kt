package com.brirerex.ocr.model

/** Recognised lines in reading order (top to bottom, then left to right). */
data class OCRRunResult(val results: List<OCRResult>)

data class OCRResult(val text: String, val confidence: Float, val box: OCRBox)
