/*
 * Prepares ReferenceTypography, then returns its missing font assets for the project's marks.
 */
package com.torrotix.android.references

import android.content.Context

internal suspend fun loadMissingAssets(appContext: Context, ref: ProgramReference): List<ReferenceFontAsset> {
    ReferenceTypography.prepare(appContext)
    // A null project or null marks becomes an empty list before the lookup.
    return ReferenceTypography.missingAssets(ref.project?.marks.orEmpty())
}
