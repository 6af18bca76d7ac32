package com.torrotix.android

/**
 * One shared instance that maps every item to null.
 */
private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
