/*
 * Carries one line's resolver outcome; line stays 0 unless normalizeProgram sets it, 1-based.
 */
package com.torrotix.android.parser.instructions

data class CustomMappingResult(
    val status: CustomMappingStatus,
    val normalizedText: String,
    val sourceCode: String? = null,
    val targetCode: String? = null,
    val line: Int = 0,
)
