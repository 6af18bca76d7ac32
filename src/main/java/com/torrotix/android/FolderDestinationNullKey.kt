/*
 * Key function that gives every item a null key.
 */
package com.torrotix.android

private object FolderDestinationNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
