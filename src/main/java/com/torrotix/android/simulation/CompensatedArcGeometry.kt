/*
 * Groups an arc's start, end and center points in three dimensions.
 */
package com.torrotix.android.simulation

data class CompensatedArcGeometry(
    val start: MotionPlaneGeometry.Point3,
    val end: MotionPlaneGeometry.Point3,
    val center: MotionPlaneGeometry.Point3,
)
