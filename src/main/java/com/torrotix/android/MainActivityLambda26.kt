/*
 * Captures a program, display flags, tab and index values, eight callbacks (one of them nullable)
 * and a change mask. It then renders through mainLambda26 whenever the Composer calls it.
 */
package com.torrotix.android

import androidx.compose.runtime.Composer
import com.torrotix.android.data.CncProgram

/**
 * Composable content block: forwards the captured parameters and the composer to [mainLambda26].
 */

internal class MainActivityLambda26(
    private val `$program`: CncProgram,
    private val `$language`: AppLanguage,
    private val `$isReducedLandscapePreview`: Boolean,
    private val `$selectedTab`: Int,
    private val `$hasRecentWork`: String?,
    private val `$onHome`: (() -> Unit)?,
    private val `$onOpenSetupGuide`: () -> Unit,
    private val `$onLoadToolTimes`: () -> Unit,
    private val `$onEstimateJobTime`: () -> Unit,
    private val `$onAdjustReading`: () -> Unit,
    private val `$onAdjustFeed`: () -> Unit,
    private val `$onToolWnZero`: () -> Unit,
    private val `$onAutoProfile`: () -> Unit,
    private val `$isCompactWidth`: Boolean,
    private val `$headerIndex`: Int,
    private val `$modeIndex`: Int,
    private val `$$changed`: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * The Composer and this invocation's changed value are added after the captured `$$changed`.
     * mainLambda26 therefore gets the mask fixed at construction and the one supplied now as
     * separate arguments.
     */
    override fun invoke(
        composer: Composer?,
        changed: Int
    ) {
        // onHome is nullable and is passed through as is. The seven non-null () -> Unit callbacks,
        // like the Int and Boolean fields, could be swapped without a type error, so their order
        // here must match mainLambda26 exactly.
        mainLambda26(`$program`, `$language`, `$isReducedLandscapePreview`, `$selectedTab`, `$hasRecentWork`, `$onHome`, `$onOpenSetupGuide`, `$onLoadToolTimes`, `$onEstimateJobTime`, `$onAdjustReading`, `$onAdjustFeed`, `$onToolWnZero`, `$onAutoProfile`, `$isCompactWidth`, `$headerIndex`, `$modeIndex`, `$$changed`, composer, changed)
    }
}
