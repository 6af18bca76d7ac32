/*
 * Enumerates the nine mark kinds, from pen strokes to text.
 */
package com.torrotix.android.references

enum class MarkKind {
    PEN,
    LINE,
    ARROW,
    DOUBLE_ARROW,
    RECTANGLE,
    SQUARE,
    ELLIPSE,
    CIRCLE,
    TEXT,
}
