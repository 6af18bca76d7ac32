/*
 * Names the three pages the keyboard can show: letters, numbers and symbols.
 */
package com.torrotix.android.editor

internal enum class CncKeyboardPage {
    LETTERS,
    NUMBERS,
    SYMBOLS,
}
