package com.torrotix.android.simulation

/**
 * A center and two vectors, scored to compare alternative candidates.
 */
private data class Candidate(
    val center: BasicGCodeAnalyzer.CornerVector,
    val first: BasicGCodeAnalyzer.CornerVector,
    val second: BasicGCodeAnalyzer.CornerVector,
    val score: Double
)
