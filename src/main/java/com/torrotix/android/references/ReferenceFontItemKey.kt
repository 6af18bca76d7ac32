/*
 * Maps a list index to its font asset's key by calling key on items[index].
 */
package com.torrotix.android.references

private class ReferenceFontItemKey(
    private val key: (ReferenceFontAsset) -> Any,
    private val items: List<ReferenceFontAsset>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
