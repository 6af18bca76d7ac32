package com.torrotix.android

/**
 * Gives each lazy-list index the key computed from its item.
 */
class UserGuideSectionKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
