/*
 * Supplies the learning page as a no-argument composable function object. Each invocation reads
 * the current language and custom instruction list from the shared states and passes them to
 * LearningScreen, whose home action sets the shared screen state to LIBRARY.
 */
package com.torrotix.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.torrotix.android.parser.instructions.CustomInstructionDefinition

/**
 * Page content for the learning screen; its home action returns to the library.
 */
internal class LearningScreenContent(
    private val screen: MutableState<Screen>,
    private val preferenceState: State<AppPreferenceState>,
    private val customInstructions: State<List<CustomInstructionDefinition>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val language = preferenceState.value.language
        val currentCustomInstructions = customInstructions.value
        // Remembered per screen object, so recompositions hand LearningScreen the same callback
        // instance unless a different MutableState is supplied.
        val openLibrary =
            remember(screen) {
                {
                    screen.value = Screen.LIBRARY
                }
            }
        LearningScreen(
            language = language,
            customInstructions = currentCustomInstructions,
            onHomeClick = openLibrary,
        )
    }
}
