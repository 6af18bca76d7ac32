/*
 * Subclasses BackgroundColorSpan without changes, giving these spans their own type.
 */
package com.torrotix.android.editor

import android.text.style.BackgroundColorSpan

internal class EditorDelimiterSpan(color: Int) : BackgroundColorSpan(color)
