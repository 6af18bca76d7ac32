/*
 * Holds one release's version code, display name and notes in Chinese and English.
 */
package com.torrotix.android

internal data class AndroidRelease(
    val versionCode: Int,
    val versionName: String,
    val notesZh: String,
    val notesEn: String
)
