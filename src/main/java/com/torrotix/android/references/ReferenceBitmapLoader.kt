package com.torrotix.android.references

import android.graphics.Bitmap

/**
 * Loads the unedited original (baseAsset) that a marked-up image is edited from.
 */
internal suspend fun loadReferenceBitmap(
    files: ReferenceFiles,
    ref: ProgramReference
): Bitmap? = files.bitmap(ref, base = true)
