package com.torrotix.android.references

import android.graphics.Bitmap

/**
 * Asks for a mutable bitmap; callers must handle a null result.
 */
internal suspend fun loadReferenceBitmap(
    files: ReferenceFiles,
    ref: ProgramReference
): Bitmap? = files.bitmap(ref, mutable = true)
