/*
 * Editor settings pages: a root page plus three named others.
 */
package com.torrotix.android

internal enum class EditorSettingsPage { ROOT, TEXT_DISPLAY, SYNTAX_COLORS, CNC_KEYBOARD }
