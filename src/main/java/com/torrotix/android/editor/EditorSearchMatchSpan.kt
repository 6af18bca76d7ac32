/*
 * A BackgroundColorSpan subtype with no added behavior, so these spans can be found by class.
 */
package com.torrotix.android.editor

import android.text.style.BackgroundColorSpan

internal class EditorSearchMatchSpan(color: Int) : BackgroundColorSpan(color)
