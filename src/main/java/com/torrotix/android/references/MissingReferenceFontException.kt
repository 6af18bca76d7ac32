/*
 * An IllegalStateException whose two-language message asks for the named font asset to be
 * downloaded first.
 */
package com.torrotix.android.references

class MissingReferenceFontException(
    val asset: ReferenceFontAsset,
) : IllegalStateException(
    "Download ${asset.name} before editing or saving. / 请先下载 ${asset.name}，再编辑或保存。",
)
