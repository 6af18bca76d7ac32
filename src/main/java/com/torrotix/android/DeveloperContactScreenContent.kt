package com.torrotix.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/**
 * Page content for the developer contact screen; its home action returns to the screen
 * stored as the auxiliary return destination.
 */
internal class DeveloperContactScreenContent(
    private val screen: MutableState<Screen>,
    private val auxiliaryReturnScreen: MutableState<Screen>,
    private val preferenceState: State<AppPreferenceState>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val language = preferenceState.value.language
        // Keyed on both states, so the callback is rebuilt only if either state object itself is
        // replaced.
        val returnFromContact =
            remember(screen, auxiliaryReturnScreen) {
                {
                    // Read when the action runs rather than at composition, so a return
                    // destination stored after this lambda was remembered is still honoured.
                    val returnDestination = auxiliaryReturnScreen.value
                    screen.value = returnDestination
                }
            }
        DeveloperContactScreen(
            language = language,
            onHomeClick = returnFromContact,
        )
    }
}
