package com.brirerex.ocr.model

sealed class OCRError(message: String) : Exception(message) {
    class InvalidImage : OCRError("Invalid image")
}
