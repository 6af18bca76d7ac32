/*
 * Enumerates two update destinations: the original store or an official page.
 */
package com.torrotix.android

enum class UpdateDestination {
    ORIGINAL_STORE,
    OFFICIAL_PAGE
}
