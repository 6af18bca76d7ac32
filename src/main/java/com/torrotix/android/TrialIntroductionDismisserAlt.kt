/*
 * Behaves like TrialIntroductionDismisser; Function0<Unit> is the same type as () -> Unit.
 */
package com.torrotix.android

internal class TrialIntroductionDismisserAlt(
    private val appPreferences: AppPreferences,
) : Function0<Unit> {
    override fun invoke() {
        appPreferences.dismissTrialIntroduction()
    }
}
