package com.torrotix.android

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.torrotix.android.data.CncProgram
import com.torrotix.android.membership.MembershipProtectedFeature
import com.torrotix.android.membership.MembershipRepository
import com.torrotix.stubs.MembershipStandIn
import com.torrotix.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Membership and update check against the stand-in servers (stubs/servers). */
@RunWith(RobolectricTestRunner::class)
class MembershipAndUpdateTest {
    @get:Rule
    val standIn = StandInServer()

    @get:Rule
    val compose = createEmptyComposeRule()

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun startPastIntroduction() {
        compose.onNodeWithText("Agree and Continue").performClick()
        compose.onNodeWithText("Skip").performClick()
    }

    @Test
    fun membershipScreenRegistersOnTheFreePlanRefusesTheCodeAndDeactivates() {
        ActivityScenario.launch(MainActivity::class.java).use {
            startPastIntroduction()
            waitForText("Update available")
            compose.onNodeWithText("Later (7 days)").performClick()
            compose.onNodeWithText("Enter activation code").performClick()
            waitForText("Plan: Free")
            compose.onNodeWithText("not registered", substring = true).assertDoesNotExist()
            compose.onNodeWithText("Activation code").performTextInput("TT-0000")
            compose.onNodeWithText("Redeem").performClick()
            waitForText("Failed: invalid_code")
            compose.onNodeWithText("Deactivate on this device").performClick()
            waitForText("Member ID: not registered")
        }
    }

    @Test
    fun startPromptsForTheNewerReleaseAndIgnoreKeepsItQuiet_manualCheckStillShowsIt() {
        ActivityScenario.launch(MainActivity::class.java).use {
            startPastIntroduction()
            waitForText("CNC Path 1.0.6 is available.")
            compose.onNodeWithText("Ignore this version").performClick()
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("Apply for a 7-day trial")
            Thread.sleep(1_000)
            compose.onNodeWithText("Update available").assertDoesNotExist()
        }
        val update = AndroidReleaseUpdate(ApplicationProvider.getApplicationContext())
        val preferences = mutableStateOf(AppPreferences(ApplicationProvider.getApplicationContext()).state.value)
        val pending = mutableStateOf<AndroidRelease?>(null)
        val prompt = mutableStateOf<AndroidUpdatePrompt?>(null)
        for (manual in listOf(false, true)) runBlocking {
            checkForAndroidUpdate(this, update, mutableStateOf(false), mutableStateOf(false), pending, prompt, preferences, manual)
        }
        assertNull(pending.value)
        assertEquals("1.0.6", (prompt.value as AndroidUpdatePrompt.Available).release.versionName)
    }

    @Test
    fun proSimulationNeedsThePaidAnswer() {
        val repository = MembershipRepository(ApplicationProvider.getApplicationContext(), BuildConfig.MEMBERSHIP_BASE_URL)
        val program = CncProgram(name = "O1", content = "G83 X0 Y0 Z-10 R2 Q2 F100")
        val locked = mutableStateOf<MembershipProtectedFeature?>(null)
        val screen = mutableStateOf(Screen.EDITOR)
        val enter = {
            enterSimulationFromEditor(
                program, repository, mutableStateOf(null), mutableStateOf(null), locked, mutableIntStateOf(0),
                mutableStateOf(null), mutableStateOf(Screen.EDITOR), screen
            )
        }
        runBlocking { repository.refresh() }
        enter()
        assertEquals(MembershipProtectedFeature.ADVANCED_SIMULATION to Screen.EDITOR, locked.value to screen.value)
        MembershipStandIn.setPaid(true)
        runBlocking { repository.refresh() }
        enter()
        assertEquals(Screen.SIMULATION, screen.value)
    }
}
