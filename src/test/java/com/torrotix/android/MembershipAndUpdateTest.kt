/*
 * Drives the launched MainActivity through Compose UI tests against the StandInServer rule to
 * check membership registration, code redemption, locking of paid features and the update prompt.
 * Each UI test first gets past the first-start screens with startPastIntroduction, and the update
 * answer it gives decides what later launches show. MembershipStandIn.setPaid changes what the
 * server answers partway through a test, so the app sees the paid plan only after a refresh, such
 * as opening the membership screen or calling MembershipRepository.refresh. The last test calls
 * enterSimulationFromEditor directly with state holders and checks the lock and screen it sets,
 * without rendering anything.
 */
package com.torrotix.android

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Membership and update check from the started app against the stand-in servers (stubs/servers). */
@RunWith(RobolectricTestRunner::class)
class MembershipAndUpdateTest {
    @get:Rule
    val standIn = StandInServer()

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Polls for up to 10 seconds until some node contains the text as a substring; waitUntil
     * throws when time runs out, which fails the test.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    // Scrolls first where the text sits in a scrolling page.
    private fun click(text: String) {
        // performScrollTo throws for a node outside any scrolling container, so runCatching
        // swallows that and the click still happens.
        compose.onNodeWithText(text).also { runCatching { it.performScrollTo() } }.performClick()
    }

    // First start: the safety notice, the guide, then the start's update check prompts (put off here).
    private fun startPastIntroduction(updateAnswer: String = "Later (7 days)") {
        click("Agree and Continue")
        click("Skip")
        // The start-up update check finishes after the intro screens, so the prompt is awaited
        // rather than clicked at once.
        waitForText("CNC Path 1.0.6 is available.")
        click(updateAnswer)
    }

    /**
     * The menu item only exists after the overflow button opens the menu, so these two clicks must
     * stay in this order.
     */
    private fun openFromLibraryMenu(item: String) {
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText(item).performClick()
    }

    @Test
    fun membershipScreenRegistersOnTheFreePlanRefusesTheCodeAndDeactivates() {
        ActivityScenario.launch(MainActivity::class.java).use {
            startPastIntroduction()
            click("Enter activation code")
            // The text disappears once the app has registered with the server and shows a member
            // ID; checking the plan before that would race the registration.
            compose.waitUntil(10_000) {
                compose.onAllNodesWithText("not registered", substring = true).fetchSemanticsNodes().isEmpty()
            }
            compose.onNodeWithText("Plan: Free").assertExists()
            // The server refuses this code, and the failure line shows the server's reason after
            // "Failed:".
            compose.onNodeWithText("Activation code").performTextInput("TT-0000")
            click("Redeem")
            waitForText("Failed: invalid_code")
            click("Deactivate on this device")
            waitForText("Member ID: not registered")
        }
    }

    @Test
    fun importNeedsMembershipUntilThePaidAnswer() {
        ActivityScenario.launch(MainActivity::class.java).use {
            startPastIntroduction()
            // A further prompt is put off with Later before the library menu becomes usable.
            click("Later")
            openFromLibraryMenu("Import")
            compose.onNodeWithText("Import and transfer is available with a Pro membership.").assertExists()
            // The paid answer is set before the membership screen opens, so the refresh that
            // screen triggers brings in the lifetime plan.
            MembershipStandIn.setPaid(true)
            click("View Membership")
            waitForText("Plan: Lifetime membership")
            click("Done")
            openFromLibraryMenu("Import")
            // With the paid plan stored, Import opens directly and the lock page never appears.
            compose.onNodeWithText("Pro Feature").assertDoesNotExist()
        }
    }

    @Test
    fun ignoredReleaseStopsPromptingButTheManualCheckShowsIt() {
        // The first launch stores the ignore choice, and the second launch in the same test reads
        // it back.
        ActivityScenario.launch(MainActivity::class.java).use { startPastIntroduction("Ignore this version") }
        ActivityScenario.launch(MainActivity::class.java).use {
            click("Later")
            // The fixed wait gives the start-up check time to run, so a missing prompt means the
            // release was skipped rather than not yet checked.
            Thread.sleep(1_000)
            compose.onNodeWithText("Update available").assertDoesNotExist()
            openFromLibraryMenu("Settings")
            // The manual check still reports the ignored release.
            click("Check for Updates")
            waitForText("CNC Path 1.0.6 is available.")
        }
    }

    @Test
    fun proSimulationNeedsThePaidAnswerExceptInGuidedPractice() {
        // Uses the real repository against the build's configured membership URL, which the
        // StandInServer rule serves.
        val repository = MembershipRepository(ApplicationProvider.getApplicationContext(), BuildConfig.MEMBERSHIP_BASE_URL)
        val program = CncProgram(name = "O1", content = "G83 X0 Y0 Z-10 R2 Q2 F100")
        val locked = mutableStateOf<MembershipProtectedFeature?>(null)
        val screen = mutableStateOf(Screen.EDITOR)
        // Each call builds fresh holders for the guide id and step, while locked and screen are
        // shared across calls, so only those two carry results between assertions.
        val enter = { guidedId: String?, step: InteractiveGuideStep? ->
            enterSimulationFromEditor(
                program, repository, mutableStateOf(guidedId), mutableStateOf(step), locked, mutableIntStateOf(0),
                mutableStateOf(null), mutableStateOf(Screen.EDITOR), screen
            )
        }
        // The refresh loads the server's free-plan answer before the first entry attempt.
        runBlocking { repository.refresh() }
        enter(null, null)
        // On the free plan, entry records ADVANCED_SIMULATION as the locked feature and leaves the
        // screen on EDITOR.
        assertEquals(MembershipProtectedFeature.ADVANCED_SIMULATION to Screen.EDITOR, locked.value to screen.value)
        // Guided practice on this program at the first step enters the simulation even though the
        // plan is still free.
        enter(program.id, InteractiveGuideStep.values().first())
        assertEquals(Screen.SIMULATION, screen.value)
        // Resetting the screen makes the next assertion show a new transition and not the one left
        // from guided practice.
        screen.value = Screen.EDITOR
        MembershipStandIn.setPaid(true)
        runBlocking { repository.refresh() }
        enter(null, null)
        assertEquals(Screen.SIMULATION, screen.value)
        // Runs Compose's apply notification, posted by these writes, before Robolectric drops the queue.
        ShadowLooper.idleMainLooper()
    }
}
