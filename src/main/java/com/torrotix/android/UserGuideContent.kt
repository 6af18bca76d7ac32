/*
 * Renders the user guide in the preferred language and wires its callbacks to switch screen either
 * to onboarding or back to the screen stored in auxiliaryReturnScreen.
 */
package com.torrotix.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

private class UserGuideContent(
    private val screen: MutableState<Screen>,
    private val auxiliaryReturnScreen: MutableState<Screen>,
    private val preferenceState: State<AppPreferenceState>
) {
    @Composable
    fun Content() {
        val language = preferenceState.value.language
        val onOnboarding = remember(screen) { {
            screen.value = Screen.ONBOARDING
        } }
        // Returns to the screen the guide was opened from
        val onBack = remember(screen, auxiliaryReturnScreen) { {
            // The value is read when clicked, not when remembered, so the current return screen is
            // used.
            screen.value = auxiliaryReturnScreen.value
        } }
        UserGuideScreen(language, onOnboarding, onBack)
    }
}
