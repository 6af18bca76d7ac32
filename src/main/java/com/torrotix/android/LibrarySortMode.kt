/*
 * Lists the two library sort keys: by name or by date.
 */
package com.torrotix.android

enum class LibrarySortMode {
    NAME, DATE
}
