/*
 * Binds ten captured values into a function of (Composer, Int). Each invoke forwards them
 * unchanged to mainActivityLambda32, followed by the composer and the changed mask.
 */
package com.torrotix.android

import androidx.compose.runtime.Composer
import androidx.compose.ui.text.AnnotatedString

class MainActivityKtLambda32(
    val `$annotatedText`: AnnotatedString,
    val `$label`: String,
    val `$detail`: String,
    val `$note`: String?,
    val `$amount`: Long,
    val enabled: Boolean,
    val onClick: () -> Unit,
    val onLongClick: (() -> Unit)?,
    val index: Int,
    val count: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * `$note` and `onLongClick` may be null, and this method passes them on as null without any
   * check.
   */
  override fun invoke(composer: Composer, changed: Int) {
    mainActivityLambda32(
        `$annotatedText`,
        `$label`,
        `$detail`,
        `$note`,
        `$amount`,
        enabled,
        onClick,
        onLongClick,
        index,
        count,
        composer,
        changed,
    )
  }
}
