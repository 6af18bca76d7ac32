/*
 * Wraps fourteen captured values, including two click handlers, into a function of (Composer,
 * Int). It passes them to mainActivityLambda409, followed by the composer and its changed mask.
 */
package com.torrotix.android

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class MainActivityKtLambda409(
    val `$language`: AppLanguage,
    val `$selectedCount`: Int,
    val `$packageCount`: Int,
    val `$title`: String,
    val `$subtitle`: String,
    val `$selectedLabel`: String,
    val `$emptyPreview`: String,
    val `$modifier`: Modifier?,
    val `$archiveDescription`: String?,
    val `$onExportSelected`: () -> Unit,
    val `$onBackup`: () -> Unit,
    val `$$changed`: Int,
    val `$$changed1`: Int,
    val `$default`: Int,
) : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    // The stored `$$changed`, `$$changed1` and `$default` values go before the incoming `composer`
    // and `changed` arguments. `$modifier` and `$archiveDescription` may be null.
    mainActivityLambda409(
        `$language`,
        `$selectedCount`,
        `$packageCount`,
        `$title`,
        `$subtitle`,
        `$selectedLabel`,
        `$emptyPreview`,
        `$modifier`,
        `$archiveDescription`,
        `$onExportSelected`,
        `$onBackup`,
        `$$changed`,
        `$$changed1`,
        `$default`,
        composer,
        changed,
    )
  }
}
