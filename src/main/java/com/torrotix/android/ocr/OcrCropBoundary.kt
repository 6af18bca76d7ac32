/*
 * Groups four crop corners, whose defaults inset each edge by 0.02.
 */
package com.torrotix.android.ocr

/**
 * Each corner is set on its own, so any quadrilateral is possible.
 */
data class OcrCropBoundary(
    val topLeft: NormalizedCropPoint = NormalizedCropPoint(0.02f, 0.02f),
    val topRight: NormalizedCropPoint = NormalizedCropPoint(0.98f, 0.02f),
    val bottomRight: NormalizedCropPoint = NormalizedCropPoint(0.98f, 0.98f),
    val bottomLeft: NormalizedCropPoint = NormalizedCropPoint(0.02f, 0.98f),
)
