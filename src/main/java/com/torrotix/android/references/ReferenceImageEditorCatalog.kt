/*
 * Returns the font choice list from ReferenceTypography.catalog, callable from a coroutine.
 */
package com.torrotix.android.references

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.loadReferenceFontCatalog(): List<ReferenceFontChoice> =
    ReferenceTypography.catalog()
