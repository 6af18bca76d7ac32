/*
 * Three emphasis levels for an action: primary, secondary and destructive.
 */
package com.torrotix.android.ui

enum class CncActionEmphasis {
    PRIMARY,
    SECONDARY,
    DESTRUCTIVE
}
