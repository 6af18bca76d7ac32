/*
 * Renders one button through mainLambda28 from an icon, a label, two flags, two Long values, a
 * text size in sp and a click callback. The Composer and change flags are added at call time.
 */
package com.torrotix.android

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Composable button block: forwards the captured parameters and the composer to [mainLambda28].
 */

internal class MainActivityLambda28(
    private val `$icon`: ImageVector,
    private val `$label`: String,
    private val `$selected`: Boolean,
    private val `$primaryAction`: Boolean,
    private val `$action`: Long,
    private val `$selectedFill`: Long,
    private val `$labelTextSp`: Float,
    private val `$onClick`: () -> Unit,
    private val `$$dirty`: Int,
    private val `$$changed`: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * `$$dirty` and `$$changed` go before composer and changed. The two captured Ints could be
     * swapped without a type error, so keep this order.
     */
    override fun invoke(
        composer: Composer?,
        changed: Int
    ) {
        mainLambda28(`$icon`, `$label`, `$selected`, `$primaryAction`, `$action`, `$selectedFill`, `$labelTextSp`, `$onClick`, `$$dirty`, `$$changed`, composer, changed)
    }
}
