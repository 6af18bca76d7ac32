/*
 * A function that ignores its argument and always returns null.
 */
package com.torrotix.android

internal val NullContentType: (Any?) -> Nothing? = { null }
