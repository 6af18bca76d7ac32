package com.brirerex.ocr.model

/** A detected text quad in source-image pixels: top-left, top-right, bottom-right, bottom-left. */
data class OCRBox(val points: List<OCRPoint>)

data class OCRPoint(val x: Float, val y: Float)
