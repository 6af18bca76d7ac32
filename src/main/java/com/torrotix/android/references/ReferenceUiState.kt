/*
 * Holds reference visibility, reminder suppression and two optional float pairs.
 */
package com.torrotix.android.references

data class ReferenceUiState(
    val visible: Boolean,
    val suppressReminder: Boolean,
    val editor: Pair<Float, Float>?,
    val simulation: Pair<Float, Float>?,
)
