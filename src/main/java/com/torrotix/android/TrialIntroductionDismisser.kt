/*
 * A no-argument callback that calls AppPreferences.dismissTrialIntroduction each time it is
 * invoked.
 */
package com.torrotix.android

internal class TrialIntroductionDismisser(
    private val appPreferences: AppPreferences,
) : () -> Unit {
    override fun invoke() {
        appPreferences.dismissTrialIntroduction()
    }
}
