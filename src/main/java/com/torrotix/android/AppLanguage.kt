/*
 * Language choice: follow the system, or fix Simplified Chinese or English.
 */
package com.torrotix.android

enum class AppLanguage {
    SYSTEM,
    SIMPLIFIED_CHINESE,
    ENGLISH
}
