/*
 * Holds one resolved move: its step kind, target x, y and z, feed rate and source line.
 */
package com.torrotix.android.simulation

data class ResolvedBasicMotion(
    val kind: ResolvedStepKind,
    val x: Float,
    val y: Float,
    val z: Float,
    val feedRate: Float,
    val lineNumber: Int,
)
