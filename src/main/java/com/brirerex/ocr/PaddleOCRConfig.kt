package com.brirerex.ocr

/** PaddleOCR pipeline options (defaults of PaddleOCR's PP-OCRv4 det/rec inference). */
data class PaddleOCRConfig(
    val detLimitSideLen: Int = 960,
    val detLimitType: String = "max",
    val detMaxSideLimit: Int = 4000,
    val detImgMode: String = "BGR",
    val detThresh: Float = 0.3f,
    val detBoxThresh: Float = 0.6f,
    val detUnclipRatio: Float = 1.5f,
    val detMaxCandidates: Int = 1000,
    val recBatchSize: Int = 6,
    val dropScore: Float = 0.5f,
)

/** ONNX Runtime session options. */
data class EngineConfig(val threads: Int = 4)
