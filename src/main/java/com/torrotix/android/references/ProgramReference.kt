package com.torrotix.android.references

import java.util.UUID

/**
 * An image or PDF attached to a program. asset (and baseAsset, the unedited original of a marked-up
 * image) name SHA-256 files kept by ReferenceFiles.
 */
data class ProgramReference(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val asset: String,
    val extension: String,
    val mime: String,
    val byteCount: Long,
    val pageCount: Int = 1,
    val rotation: Int = 0,
    val baseAsset: String? = null,
    val project: ReferenceProject? = null,
) {
    val isPdf: Boolean get() = mime == "application/pdf"

    /** Every stored file this reference needs. */
    val assets: List<String> get() = listOfNotNull(asset, baseAsset)
}
