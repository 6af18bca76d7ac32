/*
 * Supplies the settings screen as a composable lambda. It passes the current preference state and
 * the update-check flag, and connects each callback either to shared state or to AppPreferences.
 * Preference edits go straight to AppPreferences through method references. The safety review,
 * onboarding and back actions only set shared MutableState values. A manual update check hands all
 * of the update-related state to checkForAndroidUpdate with verboseErrors set to true.
 */
package com.torrotix.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

private class SettingsScreenContent(
    private val updateScope: CoroutineScope,
    private val androidReleaseUpdate: AndroidReleaseUpdate,
    private val preferenceState: State<AppPreferenceState>,
    private val appPreferences: AppPreferences,
    private val reviewingSafety: MutableState<Boolean>,
    private val screen: MutableState<Screen>,
    private val checkingForUpdate: MutableState<Boolean>,
    private val manualUpdateCheckPending: MutableState<Boolean>,
    private val pendingAutomaticRelease: MutableState<AndroidRelease?>,
    private val updatePrompt: MutableState<AndroidUpdatePrompt?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The state is read once so every argument below sees the same value; reading .value
        // during composition also subscribes this composable to preference changes.
        val preferences = preferenceState.value
        // Each method-reference callback is remembered per appPreferences, so it stays the same
        // object across recompositions as long as the AppPreferences instance is unchanged.
        SettingsScreen(
            preferenceState = preferences,
            checkingForUpdate = checkingForUpdate.value,
            onCheckForUpdate = remember(updateScope, androidReleaseUpdate, preferenceState) {
                {
                    // The remember keys are only scope, releaseUpdate and preferenceState; the
                    // other state holders used here are the ones captured when the lambda was
                    // first built.
                    checkForAndroidUpdate(
                        scope = updateScope,
                        manualUpdateCheckPending = manualUpdateCheckPending,
                        checkingForUpdate = checkingForUpdate,
                        androidReleaseUpdate = androidReleaseUpdate,
                        pendingAutomaticRelease = pendingAutomaticRelease,
                        updatePrompt = updatePrompt,
                        preferenceState = preferenceState,
                        verboseErrors = true,
                    )
                }
            },
            onLanguageChange = remember(appPreferences) { appPreferences::setLanguage },
            onSimulationShowAxesChange = remember(appPreferences) { appPreferences::setSimulationShowAxes },
            onSimulationGestureToolChange = remember(appPreferences) { appPreferences::setSimulationGestureTool },
            onSimulationCameraAnglesChange = remember(appPreferences) { appPreferences::setSimulationCameraAngles },
            onResetSimulationPreferences = remember(appPreferences) { appPreferences::resetSimulationPreferences },
            onReviewGcodeSafety = remember(reviewingSafety) {
                { reviewingSafety.value = true }
            },
            onShowOnboarding = remember(screen) {
                { screen.value = Screen.ONBOARDING }
            },
            onBack = remember(screen) {
                { screen.value = Screen.LIBRARY }
            },
        )
    }
}
