/*
 * Zoom, center and page, defaulting to zoom 1, center 0.5, page 0.
 */
package com.torrotix.android.references

data class ReferenceViewport(
    val zoom: Float = 1f,
    val centerX: Float = 0.5f,
    val centerY: Float = 0.5f,
    val page: Int = 0,
)
